/*
 * Wraps an IabHelper singleton so native game code can list in-app products, buy them and reclaim
 * owned ones, with results reported back through AndroidNDKHelper messages. init() must run before
 * getInstance(). The constructor starts billing setup asynchronously and creates one random
 * developer payload, which every purchase carries and is checked against. Each purchase is
 * consumed right after it succeeds, and results reach native code as afterProductsLoaded or
 * afterProductPurchased with a success flag. A single ProgressDialog stays up while a purchase
 * runs and is closed when the purchase or its consumption finishes.
 */
package com.renbetra.rainbowtail.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Base64;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;
import com.renbetra.rainbowtail.common.RTConstant;
import com.renbetra.rainbowtail.util.IabHelper;
import com.renbetra.rainbowtail.util.IabResult;
import com.renbetra.rainbowtail.util.Inventory;
import com.renbetra.rainbowtail.util.Purchase;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
	private static BillingHelper _inst = null;
	private static final String LICENSE_PUBLIC_KEY = "YOUR_LICENSE_PUBLIC_KEY";	
	/**
	 * Request code handed to launchPurchaseFlow to tag the purchase activity result.
	 */
	public static final int PURCHASE_RESULT_CODE = 10001;	
	
	/**
	 * Random per-instance token sent with every purchase and compared with the developer payload
	 * that comes back; it is set once, in the constructor.
	 */
	private String payload = null;
	private IabHelper mHelper = null;
	private Context context = null;
	/**
	 * Loading dialog reused across purchases; it is null until the first purchase starts.
	 */
	private ProgressDialog dialog = null;
	
	/**
	 * Creates the singleton only on the first call; later calls ignore their context.
	 */
	public static void init(Context context) {
		if (_inst == null) {
			_inst = new BillingHelper(context);
		}
	}
	
	private void generatePayload() {
		byte[] bytes = new byte[256];
		SecureRandom rng = new SecureRandom();
		rng.nextBytes(bytes);
		payload = Base64.encodeToString(bytes, Base64.DEFAULT);
		// 256 random bytes Base64-encode to 344 characters, and DEFAULT adds a line break after
		// every 76 of them, so the first 256 characters kept here still include those newlines.
		payload = payload.substring(0, 256);	
	}
	
	private BillingHelper(Context context) {
		this.context = context;
		
		mHelper = new IabHelper(context, LICENSE_PUBLIC_KEY);		
		mHelper.enableDebugLogging(true);
		
		// Setup finishes asynchronously and its outcome is only logged; nothing is queued or
		// flagged for calls made before it completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) 
				{
					Log.e(RTConstant.LOG_TAG, "Problem setting up In-app Billing: " + result);
				}
				else 
				{
					Log.d(RTConstant.LOG_TAG, "IAB is fully set up!");
				}							
			}
		});
		
		generatePayload();
	}
	
	/**
	 * When init() has not run, this logs a warning and returns null, so callers then fail on the
	 * null.
	 */
	public static BillingHelper getInstance() {
		if (_inst == null) {
			Log.w(RTConstant.LOG_TAG, "BillingHelper haven't been initialized. Call BillingHelper::init() before get instance");
		}
	
		return _inst;
	}
	
	public IabHelper getIabHelper() {
		return mHelper;
	}
	
	public void destroy() {
		if (mHelper != null) {			
			mHelper.dispose();			
		}
	}
	
	/**
	 * Expects params like {"productIds":["a","b"]}; a missing array is logged, no query starts and
	 * no afterProductsLoaded message is sent.
	 */
	public void queryForProducts(JSONObject params) {
		try {			
			List<String> skuList = new ArrayList<String>();			
			
			JSONArray productIds = params.getJSONArray("productIds");
			for (short i = 0; i < productIds.length(); i++ ) {
				skuList.add(productIds.getString(i));
			}
			
			IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					Log.d(RTConstant.LOG_TAG, "IAB Result: " + result);
					Log.d(RTConstant.LOG_TAG, "Inventory: " + inventory);
					
					try {					
						// On failure the player sees a dialog, and afterProductsLoaded with
						// success false is sent only when OK is pressed.
						if (result.isFailure()) {								
							new AlertDialog.Builder(context).setTitle("No internet").setMessage("Please enable internet connection.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										JSONObject dataObj = new JSONObject();
										dataObj.put("success", false);									
										AndroidNDKHelper.SendMessageWithParameters("afterProductsLoaded", dataObj);
									}
									catch (JSONException e) {
										Log.e(RTConstant.LOG_TAG, "", e);					
									}
								}									
							}).show();
						}
						else {
							JSONObject dataObj = new JSONObject();
							dataObj.put("success", true);
							
							// Loops over the requested ids, not the inventory; ids without details
							// are left out of the reply, which maps each id to its price string.
							for (short i = 0; i < productIds.length(); i++) {
								String productId = productIds.getString(i);							
								Log.d(RTConstant.LOG_TAG, "Product ID: " + productId);
								Log.d(RTConstant.LOG_TAG, "Sku Detail: " + inventory.getSkuDetails(productId));
								if (inventory.hasDetails(productId)) {
									String price = inventory.getSkuDetails(productId).getPrice(); 						
									// Strips leading capital letters and then every ".00": for
									// example "HK$8.00" becomes "$8.00" and then "$8", while
									// "$0.99" is left as is.
									price = price.replaceAll("^[A-Z]+", "");
									price = price.replace(".00", "");
									dataObj.put(productId, price);						
								}
							}
							
							AndroidNDKHelper.SendMessageWithParameters("afterProductsLoaded", dataObj);
						}
					}
					catch (JSONException e) {
						Log.e(RTConstant.LOG_TAG, "", e);					
					}
				}
			};
			
			Log.d(RTConstant.LOG_TAG, "SkuList: " + skuList);	
			// The true flag also asks for SKU details of skuList, which the listener reads with
			// getSkuDetails.
			mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);			
		}
		catch (JSONException e) {
			Log.e(RTConstant.LOG_TAG, "", e);
		}
	}
	
	/**
	 * Expects params with productId; it shows the loading dialog first, then launches the purchase
	 * flow with the shared payload.
	 */
	public void purchaseProduct(JSONObject params) {				
		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		      {
		        // The || short-circuits, so purchase is read only when the result succeeded;
		        // either failure just logs, closes the dialog and sends no message.
		        if (result.isFailure() || !purchase.getDeveloperPayload().equals(payload)) {
		        	if (result.isFailure()) {
		        		Log.e(RTConstant.LOG_TAG, "Failed to purchase product. (" + result + ")");
		        	}
		        	else {
		        		Log.w(RTConstant.LOG_TAG, "Failed to purchase product. (Payload mis-match!)");
		        	}
		        	
		        	closeLoadingDialog();
		            return;
		        }		      
		        
		        // Consumes the purchase so the same product can be bought again; native code hears
		        // of success only after consumption succeeds.
		        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						if (result.isSuccess()) {
							try {
								JSONObject dataObj = new JSONObject();
								dataObj.put("success", true);
								dataObj.put("productId", purchase.getSku());
								
								AndroidNDKHelper.SendMessageWithParameters("afterProductPurchased", dataObj);
								closeLoadingDialog();
							}
							catch (Exception e) {
								Log.e(RTConstant.LOG_TAG, "", e);
							}
						}
						else {
							Log.e(RTConstant.LOG_TAG, "Failed to consume product. (" + result + ")");
							
							closeLoadingDialog();
							showFailPurchaseDialog();
						}
					}													
				});
		      }
		};
		
		showLoadingDialog();		
		
		try {
			String productId = params.getString("productId");
			// The context must be an AppActivity; a failed cast or a missing productId is caught
			// and logged here.
			mHelper.launchPurchaseFlow((AppActivity)context, productId, PURCHASE_RESULT_CODE, mPurchaseFinishedListener, payload);
		} 
		catch (Exception e) {
			Log.e(RTConstant.LOG_TAG, "", e);
		}		
	}
	
	/**
	 * Builds the ProgressDialog once and reshows the same one afterwards.
	 */
	private void showLoadingDialog() {
		if (dialog == null) {			
			dialog = ProgressDialog.show(context, null, "Loading");
		}
		else {
			dialog.show();
		}
	}
	
	private void closeLoadingDialog() {
		// the dialog may not have been shown yet (e.g. when consuming owned items)
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Reports the failure only when the player presses OK, as afterProductPurchased with success
	 * false.
	 */
	private void showFailPurchaseDialog() {
		new AlertDialog.Builder(context).
			setTitle("Purchase Failed").		
			setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						JSONObject dataObj = new JSONObject();
						dataObj.put("success", false);
						
						AndroidNDKHelper.SendMessageWithParameters("afterProductPurchased", dataObj);
					}
					catch (JSONException e) {
						Log.e(RTConstant.LOG_TAG, "", e);					
					}
				}						
			}).show();
	}
	
	/**
	 * Consumes every owned purchase whose id is in params.productIds and sends
	 * afterProductPurchased with success true for each, so each one reaches native code as a
	 * completed purchase.
	 */
	public void queryForOwnedItems(JSONObject params) {
		try {			
			List<String> skuList = new ArrayList<String>();			
			
			JSONArray productIds = params.getJSONArray("productIds");
			for (short i = 0; i < productIds.length(); i++ ) {
				skuList.add(productIds.getString(i));
			}
			
			IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {												
					// A failed query is only logged; native code gets no message.
					if (result.isFailure()) {
						Log.e(RTConstant.LOG_TAG, "Failed to query purchased items. (" + result + ")");
					}
					else {						
						for (String productId : skuList) {
							if (inventory.hasPurchase(productId)) {
								mHelper.consumeAsync(inventory.getPurchase(productId), new IabHelper.OnConsumeFinishedListener() {
									@Override
									public void onConsumeFinished(Purchase purchase, IabResult result) {										
										if (result.isSuccess()) {
											try {
												JSONObject dataObj = new JSONObject();
												dataObj.put("success", true);
												dataObj.put("productId", purchase.getSku());
												
												AndroidNDKHelper.SendMessageWithParameters("afterProductPurchased", dataObj);												
											}
											catch (Exception e) {
												Log.e(RTConstant.LOG_TAG, "", e);
											}
										}
										else {
											Log.e(RTConstant.LOG_TAG, "Failed to consume product. (" + result + ")");
											
											closeLoadingDialog();
											showFailPurchaseDialog();
										}
									}													
								});							
							}
						}						
					}
				}
			};
			
			// Queries owned purchases only, without SKU details; the id list filters the result
			// inside the listener.
			mHelper.queryInventoryAsync(mGotInventoryListener);
		}
		catch (JSONException e) {
			Log.e(RTConstant.LOG_TAG, "", e);
		}
	}
}
