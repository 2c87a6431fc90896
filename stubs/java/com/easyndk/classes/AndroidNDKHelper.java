// Replacement for the EasyNDK bridge between the native game and Java. The native side calls
// a receiver method by name with ReceiveCppMessage; what Java sends goes to the native side's
// listener (in this repo the stand-in of the native game, stubs/start).
package com.easyndk.classes;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class AndroidNDKHelper {
	/** The native side: gets each message that Java sends. */
	public interface NativeListener {
		void onMessage(String methodName, JSONObject params);
	}

	private static Object receiver = null;
	private static NativeListener nativeListener = null;

	public static void SetNDKReceiver(Object receiver) {
		AndroidNDKHelper.receiver = receiver;
	}

	public static Object getNDKReceiver() {
		return receiver;
	}

	public static void setNativeListener(NativeListener listener) {
		nativeListener = listener;
	}

	/** Java to native; params may be null. */
	public static void SendMessageWithParameters(String methodName, JSONObject params) {
		Log.d("AndroidNDKHelper", "to native: " + methodName + " " + params);
		// Messages go to the listener set here, or nowhere if none is set; the real helper hands
		// them to native code through JNI.
		if (nativeListener != null) {
			nativeListener.onMessage(methodName, params);
		}
	}

	/** Native to Java: calls the receiver's public method of that name on the main thread. */
	public static void ReceiveCppMessage(final String methodName, final JSONObject params) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					receiver.getClass().getMethod(methodName, JSONObject.class).invoke(receiver, params);
				}
				catch (Exception e) {
					Log.e("AndroidNDKHelper", "could not call " + methodName, e);
				}
			}
		});
	}
}
