/*
 * Parses one product's JSON, where productId and price are required; sku is package-private so
 * Inventory can key by it.
 */
package com.renbetra.rainbowtail.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, read from the JSON that the billing service returns. */
public class SkuDetails {
	final String sku;
	private final String price;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		price = o.getString("price");
	}

	public String getPrice() {
		return price;
	}
}
