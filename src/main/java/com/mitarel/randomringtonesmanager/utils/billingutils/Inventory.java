/*
 * Collects the purchases a query found into a map keyed by SKU, so callers can ask whether a
 * single item is owned.
 */
package com.mitarel.randomringtonesmanager.utils.billingutils;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases found by a query, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        // A second purchase with the same SKU replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }

    /** The owned purchase of this SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
