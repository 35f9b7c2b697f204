package com.zalbezo.gp.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases that Play holds for the user, by sku.
 */
public class Inventory {
	/**
	 * Keyed by sku, so a later purchase of the same sku replaces the earlier one but keeps its
	 * first place in the order.
	 */
	private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

	void addPurchase(Purchase p) {
		purchases.put(p.getSku(), p);
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(purchases.keySet());
	}
}
