/*
 * Receives calls from native game code and forwards each one, with its JSONObject params, to the
 * matching helper singleton. The constructor registers the instance with AndroidNDKHelper, so
 * init() must run once before any message can arrive; later init calls are ignored. Each target
 * helper must already exist when a call arrives: BillingHelper and FlurryHelper return null before
 * their init and MiscHelper throws, so calls made too early end in a NullPointerException. Replies
 * go back to native code from the helpers, not from here.
 */
package com.renbetra.rainbowtail.helper;

import android.content.Context;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;
import com.renbetra.rainbowtail.common.RTConstant;

import org.json.JSONException;
import org.json.JSONObject;

public class NDKReceiver {
	private static NDKReceiver _inst = null;
	private Context context = null;
	
	public static void init(Context context) {
		if (_inst == null) {
			_inst = new NDKReceiver(context);
		}
	}
	
	private static NDKReceiver getInstance() {
		if (_inst == null) {
			throw new NullPointerException("NDKReceiver haven't been initialize. Call NDKHelper.init() at Acitiviy.onCreate()");
		}
		
		return _inst;
	}
	
	private NDKReceiver(Context context) {
		this.context = context;
		// Registration happens only here, so the receiver is this first instance.
		AndroidNDKHelper.SetNDKReceiver(this);
	}
	
	/**
	 * ParseHelper calls pass params through unchanged.
	 */
	public void loginFacebook(JSONObject params) {
		ParseHelper.getInstance().loginFacebook(params);
	}
	
	/**
	 * Logout takes no arguments, so params are dropped.
	 */
	public void logoutFacebook(JSONObject params) {
		ParseHelper.getInstance().logoutFacebook();
	}
	
	public void savePlayerData(JSONObject params) {
		ParseHelper.getInstance().savePlayerData(params);
	}
	
	public void loadPlayerData(JSONObject params) {
		ParseHelper.getInstance().loadPlayerData(params);
	}
	
	public void getMonthlyStampEntryParseInYearMonth(JSONObject params) {
		ParseHelper.getInstance().getMonthlyStampEntryParseInYearMonth(params);
	}
	
	public void sendMessages(JSONObject params) {
		ParseHelper.getInstance().sendMessages(params);
	}
	
	public void messageTrashDeleteMsg(JSONObject params) {
		ParseHelper.getInstance().messageTrashDeleteMsg(params);
	}
	
	public void fetchMessageEntryParse(JSONObject params) {
		ParseHelper.getInstance().fetchMessageEntryParse(params);
	}
	
	public void getAppFriendsPlayerStatusForFriendPetLeader(JSONObject params) {
		ParseHelper.getInstance().getAppFriendsPlayerStatusForFriendPetLeader(params);
	}
	
	public void fetchLatestArenaLevel(JSONObject params) {
		ParseHelper.getInstance().fetchLatestArenaLevel(params);
	}
	
	public void saveArenaProgress(JSONObject params) {
		ParseHelper.getInstance().saveArenaProgress(params);
	}
	
	/**
	 * Expects generateId. When it is true, a new id is made and sent back as setAndSaveFlurryId;
	 * otherwise flurryId must hold the saved id. A missing key is logged and Flurry stays
	 * uninitialized.
	 */
	public void initFlurry(JSONObject params) {
		try {
			if (params.getBoolean("generateId")) {
				FlurryHelper.init(context);
			}
			else {
				FlurryHelper.init(context, params.getString("flurryId"));
			}
		}
		catch (JSONException e) {
			Log.e(RTConstant.LOG_TAG, "", e);
		}
	}
	
	/**
	 * Requires initFlurry to have run, since FlurryHelper.getInstance() returns null before that.
	 */
	public void logFlurryEvent(JSONObject params) {
		FlurryHelper.getInstance().logEvent(params);
	}
	
	public void startTimedFlurryEvent(JSONObject params) {
		FlurryHelper.getInstance().startTimedEvent(params);
	}
	
	public void endTimedFlurryEvent(JSONObject params) {
		FlurryHelper.getInstance().endTimedEvent(params);
	}
	
	/**
	 * Requires BillingHelper.init(); the answer arrives later as afterProductsLoaded.
	 */
	public void queryForProducts(JSONObject params) {		
		BillingHelper.getInstance().queryForProducts(params);
	}
	
	/**
	 * The result comes back later as afterProductPurchased.
	 */
	public void purchaseProduct(JSONObject params) {
		BillingHelper.getInstance().purchaseProduct(params);
	}
	
	/**
	 * Forwards to queryForOwnedItems; each owned product found is reported as
	 * afterProductPurchased.
	 */
	public void queryForOwnedProducts(JSONObject params) {
		BillingHelper.getInstance().queryForOwnedItems(params);
	}
	
	/**
	 * MiscHelper.getInstance() throws if MiscHelper.init() has not run.
	 */
	public void showProgressingUI(JSONObject params) {
		Log.d(RTConstant.LOG_TAG,"showProgressingUI in");
		MiscHelper.getInstance().showProgressingUI(params);
	}
		
	/**
	 * params are not forwarded; only the most recently shown dialog is dismissed.
	 */
	public void removeProgressingUI(JSONObject params) {
		Log.d(RTConstant.LOG_TAG,"removeProgressingUI in");
		MiscHelper.getInstance().removeProgressingUI();
	}	
	
	public void askFriendForKey(JSONObject params) {
		FacebookHelper.getInstance().askFriendForKey(params);
	}
	
	public void askFriendForLife(JSONObject params) {
		FacebookHelper.getInstance().askFriendForLife(params);
	}
	
	public void inviteFriend(JSONObject params) {
		FacebookHelper.getInstance().inviteFriend(params);
	}
	
	public void fbShareNewPet(JSONObject params) {
		FacebookHelper.getInstance().fbShareNewPet(params);
	}
	
	public void getPlayerArenaFriendOnlyWithSeason(JSONObject params) {
		FacebookHelper.getInstance().getPlayerArenaFriendOnlyWithSeason(params);
	}
	
	public void getArenaStatsWithSeason(JSONObject params) {
		FacebookHelper.getInstance().getArenaStatsWithSeason(params);
	}
	
	public void getGlobalPlayerArenaWithSeason(JSONObject params) {
		FacebookHelper.getInstance().getGlobalPlayerArenaWithSeason(params);
	}
	
	public void getPreviousBestSeasonRank(JSONObject params) {
		FacebookHelper.getInstance().getPreviousBestSeasonRank(params);
	}
	
	public void sendFacebookConnectGift(JSONObject params) {
		ParseHelper.getInstance().sendFacebookConnectGift(params);
	}
	
	public void isFacebookConnected(JSONObject params) {
		ParseHelper.getInstance().isFacebookConnected(params);
	}
	
	public void isNetworkAvailable(JSONObject params) {
		ReachabilityHelper.getInstance().isNetworkAvailable(params);
	}
	
	public void sendFriendGift(JSONObject params) {
		ParseHelper.getInstance().sendFriendGift(params);
	}
}
