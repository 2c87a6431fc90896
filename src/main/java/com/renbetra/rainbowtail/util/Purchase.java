/*
 * Parses one purchase's JSON. productId and purchaseToken are required and throw JSONException
 * when missing; developerPayload is optional.
 */
package com.renbetra.rainbowtail.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, read from the purchase data that the billing service returns. */
public class Purchase {
	private final String sku;
	private final String developerPayload;
	/**
	 * Package-private so that IabHelper can use it to consume the purchase.
	 */
	final String token;

	public Purchase(String purchaseData) throws JSONException {
		JSONObject o = new JSONObject(purchaseData);
		sku = o.getString("productId");
		developerPayload = o.optString("developerPayload");
		token = o.getString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
