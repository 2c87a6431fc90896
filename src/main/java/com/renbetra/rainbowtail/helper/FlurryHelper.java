/*
 * Sets up the Flurry analytics agent with a user id and forwards event logging requests from
 * native code to it. The user id either comes from the caller or is generated from random UUIDs
 * and sent to native code as setAndSaveFlurryId. One of the init methods must run before
 * getInstance() returns anything but null. Each event method reads eventName and eventParams from
 * its JSON argument and logs failures instead of throwing.
 */
package com.renbetra.rainbowtail.helper;

import android.content.Context;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;
import com.flurry.android.FlurryAgent;
import com.renbetra.rainbowtail.common.RTCipher;
import com.renbetra.rainbowtail.common.RTConstant;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryHelper {
	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	private static FlurryHelper _inst = null;
	
	private Context context = null;
	private String userId = null;
	
	/**
	 * Creates the singleton only if none exists; an id passed on a later call is ignored.
	 */
	public static void init(Context context, String userId) {
		if (_inst == null) {
			_inst = new FlurryHelper(context, userId);
		}
	}
	
	/**
	 * Unlike the other init, this always builds a new instance with a fresh id, replacing any
	 * existing one and calling FlurryAgent.init again.
	 */
	public static void init(Context context) {
		String userId = generateUserId();
		_inst = new FlurryHelper(context, userId);
		
		try {
			JSONObject dataObj = new JSONObject();		
			dataObj.put("flurryId", userId);
			
	    	AndroidNDKHelper.SendMessageWithParameters("setAndSaveFlurryId", dataObj);
	    }
	    catch (JSONException e) {
	    	Log.e(RTConstant.LOG_TAG, "", e);
	    }
	}
	
	public static FlurryHelper getInstance() {
		return _inst;
	}
	
	private FlurryHelper(Context context, String userId) {
		this.context = context;
		this.userId = userId;
		
		initFlurryAgent();		
	}
	
	/**
	 * Options and the user id are set before FlurryAgent.init, and Flurry does not capture
	 * uncaught exceptions.
	 */
	private void initFlurryAgent() {
		FlurryAgent.setLogEnabled(true);	// will verbose log!!!!
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.setUserId(userId);		
		FlurryAgent.init(context, FLURRY_API_KEY);
	}
	
	/**
	 * Concatenates two md5 results of independent random UUIDs, and returns null if the UTF-8
	 * encoding call throws.
	 */
	private static String generateUserId() {
		String id = null;
		
		try {
			id = RTCipher.md5(UUID.randomUUID().toString().getBytes("utf-8")) + RTCipher.md5(UUID.randomUUID().toString().getBytes("utf-8"));
		}
		
		catch (UnsupportedEncodingException e) {
			Log.e(RTConstant.LOG_TAG, "", e);
		}		
		
		return id;
	}
	
	/**
	 * Expects {"eventName":..., "eventParams":{...}}; each value becomes a string (3 becomes "3",
	 * true becomes "true"), and the final false argument marks the event as untimed.
	 */
	public void logEvent(JSONObject params) {
		try {
			String eventName = params.getString("eventName");		
			JSONObject eventParams = params.getJSONObject("eventParams");
			Map<String, String> paramMap = new HashMap<String, String>();
			
			for (Iterator<String> iter = eventParams.keys(); iter.hasNext();) {
			    String key = iter.next();
			    paramMap.put(key, String.valueOf(eventParams.get(key)));
			}
			
			Log.d(RTConstant.LOG_TAG, "Send flurry event " + eventName + " with params " + paramMap);
			
			FlurryAgent.logEvent(eventName, paramMap, false);
		}
		catch (Exception e) {
			Log.e(RTConstant.LOG_TAG, "", e);
		}
	}
	
	/**
	 * Parses the same way as logEvent but passes true, so Flurry times the event until
	 * endTimedEvent gets the same name.
	 */
	public void startTimedEvent(JSONObject params) {
		try {
			String eventName = params.getString("eventName");		
			JSONObject eventParams = params.getJSONObject("eventParams");
			Map<String, String> paramMap = new HashMap<String, String>();
			
			for (Iterator<String> iter = eventParams.keys(); iter.hasNext();) {
			    String key = iter.next();
			    paramMap.put(key, String.valueOf(eventParams.get(key)));
			}
			
			Log.d(RTConstant.LOG_TAG, "Start flurry timed event " + eventName + " with params " + paramMap);
			
			FlurryAgent.logEvent(eventName, paramMap, true);			
		}
		catch (Exception e) {
			Log.e(RTConstant.LOG_TAG, "", e);
		}
	}
	
	/**
	 * eventParams must still be present, or the call is logged and skipped; only eventName reaches
	 * Flurry.
	 */
	public void endTimedEvent(JSONObject params) {		
		try {
			String eventName = params.getString("eventName");		
			JSONObject eventParams = params.getJSONObject("eventParams");
			Map<String, String> paramMap = new HashMap<String, String>();
			
			for (Iterator<String> iter = eventParams.keys(); iter.hasNext();) {
			    String key = iter.next();
			    paramMap.put(key, String.valueOf(eventParams.get(key)));
			}
			
			Log.d(RTConstant.LOG_TAG, "Start flurry timed event " + eventName + " with params " + paramMap);
			
			FlurryAgent.endTimedEvent(eventName);		
		}				
		catch (Exception e) {
			Log.e(RTConstant.LOG_TAG, "", e);
		}
	}
}
