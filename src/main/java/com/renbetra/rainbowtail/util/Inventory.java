/*
 * Holds two maps keyed by product id, which IabHelper fills during an inventory query and callers
 * then read. A later entry for the same id replaces the earlier one.
 */
package com.renbetra.rainbowtail.util;

import java.util.HashMap;
import java.util.Map;

/** The products' details and the verified purchases that an inventory query found. */
public class Inventory {
	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public boolean hasDetails(String sku) {
		return skuMap.containsKey(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	/**
	 * The add methods are package-private, so only the billing classes in this package fill an
	 * inventory.
	 */
	void addSkuDetails(SkuDetails details) {
		skuMap.put(details.sku, details);
	}

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}
}
