/*
 * Singleton that shows and dismisses a loading ProgressDialog when native code asks; init() must
 * run first, because getInstance() throws otherwise.
 */
package com.renbetra.rainbowtail.helper;

import android.app.ProgressDialog;
import android.content.Context;

import org.json.JSONObject;

public class MiscHelper  {
	private static MiscHelper _inst = null;
	private ProgressDialog dialog;
	private Context context;
	
	public static void init(Context context) {
		if (_inst == null) {
			_inst = new MiscHelper(context);
		}
	}

	private MiscHelper(Context context) {
		this.context = context;
	}
	
	public static MiscHelper getInstance() {
		if (_inst == null) {
			throw new NullPointerException("The MiscHelper haven't been initialize yet. Call MiscHelper.init() in Activity.onCreate().");
		}

		return _inst;
	}
	
	//can be only one at the moment!
	public void showProgressingUI(JSONObject params) {
		// Each call replaces the field, so removeProgressingUI dismisses only the latest dialog.
		dialog = ProgressDialog.show(context, null, "Loading");
	}
		
	public void removeProgressingUI() {		
		// Throws a NullPointerException if no dialog has been shown yet.
		dialog.dismiss();		
	}
}
