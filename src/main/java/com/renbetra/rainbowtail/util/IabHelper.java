/*
 * Connects to the Play Store billing service for in-app items. startSetup binds to the service and
 * keeps it in service only when API version 3 supports in-app items. Every other call checks
 * service first and reports IABHELPER_NOT_SET_UP when it is null. Queries and consumption run the
 * remote calls on a new thread and post the listener call to the main looper. launchPurchaseFlow
 * stores a request code and listener, which handleActivityResult completes once; dispose unbinds
 * and clears all state.
 */
package com.renbetra.rainbowtail.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.renbetra.rainbowtail.common.RTConstant;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3). Queries and consumption run off the
 * main thread and report on it. Every purchase must carry a signature that verifies against the
 * app's public key (Base64 X.509, SHA1withRSA); one that does not is refused.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The negative codes are made by this class and are not returned by the service.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_NOT_SET_UP = -1006;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The application context is kept, not the context passed in.
	 */
	private final Context context;
	private final String base64PublicKey;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging = false;
	/**
	 * Non-null only between a successful setup and a disconnect or dispose; the null checks treat
	 * it as the "set up" flag.
	 */
	private IInAppBillingService service = null;
	private ServiceConnection connection = null;
	/**
	 * Meaningful only while purchaseListener is set.
	 */
	private int purchaseRequestCode;
	/**
	 * Holds one pending purchase; launching another before the result arrives replaces it.
	 */
	private OnIabPurchaseFinishedListener purchaseListener = null;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	private void logDebug(String msg) {
		if (debugLogging) {
			Log.d(RTConstant.LOG_TAG, "IabHelper: " + msg);
		}
	}

	/**
	 * The listener is called once: immediately when the bind is refused, otherwise from
	 * onServiceConnected.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService bound = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					// 3 is the billing API version passed on every call in this class.
					int response = bound.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing v3 is not supported.");
					if (result.isSuccess()) {
						// service is set only on OK, so on an unsupported device every later call
						// fails with IABHELPER_NOT_SET_UP.
						service = bound;
					}
				}
				catch (Exception e) {
					// Any exception, not only a remote one, is reported as
					// IABHELPER_REMOTE_EXCEPTION.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error while setting up in-app billing.");
				}
				logDebug("setup: " + result);
				listener.onIabSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, calls fail as not set up until startSetup runs again.
				service = null;
			}
		};
		// setPackage limits the bind to the Play Store's own package.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that was never bound.
			connection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (connection != null) {
			context.unbindService(connection);
		}
		connection = null;
		service = null;
		purchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * moreSkus is used only when querySkuDetails is true; a null list in that case fails the query
	 * with IABHELPER_BAD_RESPONSE.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// This failure is reported right away on the caller's thread, not posted to the main
		// looper.
		if (service == null) {
			listener.onQueryInventoryFinished(new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up."), null);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					// Purchases are read first, then details; a failure in either discards both,
					// and the listener gets a null inventory.
					queryPurchases(inventory);
					if (querySkuDetails) {
						querySkuDetails(moreSkus, inventory);
					}
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				}
				catch (Exception e) {
					Log.e(RTConstant.LOG_TAG, "IabHelper: inventory query failed", e);
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory.");
				}
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
					}
				});
			}
		}).start();
	}

	private void queryPurchases(Inventory inventory) throws Exception {
		// The continuation token pages through the owned purchases until the service returns no
		// token.
		String continuationToken = null;
		do {
			Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			// A non-OK page aborts the whole query, including pages already read.
			if (owned.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
				throw new IllegalStateException("getPurchases response " + owned.getInt("RESPONSE_CODE"));
			}
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are parallel, so index i pairs each purchase with its
			// signature.
			for (int i = 0; i < dataList.size(); i++) {
				// A purchase that fails verification is left out, so hasPurchase is false for it.
				if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
					inventory.addPurchase(new Purchase(dataList.get(i)));
				}
				else {
					Log.w(RTConstant.LOG_TAG, "IabHelper: owned purchase refused, its signature does not verify: " + dataList.get(i));
				}
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null);
	}

	private void querySkuDetails(List<String> skus, Inventory inventory) throws Exception {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(3, context.getPackageName(), ITEM_TYPE_INAPP, query);
		if (details.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
			throw new IllegalStateException("getSkuDetails response " + details.getInt("RESPONSE_CODE"));
		}
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			// Each DETAILS_LIST entry is one product's JSON.
			inventory.addSkuDetails(new SkuDetails(json));
		}
	}

	/**
	 * The listener receives the same purchase object back, on the main thread unless setup never
	 * ran.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		if (service == null) {
			listener.onConsumeFinished(purchase, new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up."));
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = service.consumePurchase(3, context.getPackageName(), purchase.token);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				}
				catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
				}
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
		if (service == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up."), null);
			return;
		}
		try {
			// The developer payload goes to the service along with the purchase; the screen's
			// result returns to act's onActivityResult under requestCode.
			Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			int response = buy.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			// Stored before the intent starts so that handleActivityResult can match the result.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			logDebug("launching purchase flow for " + sku);
			act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (Exception e) {
			// Clears the stored listener so a stray result cannot fire it after this failure
			// reply.
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent for " + sku), null);
		}
	}

	/** Finishes the purchase flow; true when the result was the purchase screen's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or arriving after this purchase was already handled,
		// return false and leave the state as it is.
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener runs, so each purchase is reported only once.
		purchaseListener = null;
		// A missing RESPONSE_CODE extra counts as OK; missing data counts as
		// IABHELPER_BAD_RESPONSE.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Cancel is checked first, so a user cancel is reported as such even when there is no
		// data.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
		else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// For example, RESULT_OK with no data gives response -1002 and a failure with that
			// code.
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		}
		else if (!verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
			// Verification runs before parsing; data that verifies but does not parse fails below
			// with IABHELPER_BAD_RESPONSE.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
		}
		else {
			try {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA")));
			}
			catch (Exception e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	/**
	 * Any exception, such as a bad key, a null data string or signature, or bad Base64, makes the
	 * check false, so the purchase is refused. The key is decoded again on every call.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
			// The signature is checked over the UTF-8 bytes of the purchase JSON exactly as the
			// service sent it.
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e) {
			Log.w(RTConstant.LOG_TAG, "IabHelper: signature verification failed", e);
			return false;
		}
	}
}
