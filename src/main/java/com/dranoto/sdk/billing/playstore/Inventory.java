/*
 * Holds SKU details and purchases, each in a map keyed by SKU. The package-private add methods
 * fill it, and callers read it back by SKU or by item type. Adding a second entry with the same
 * key replaces the first.
 */
package com.dranoto.sdk.billing.playstore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class Inventory {
    Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() { }

    /** Returns the purchase stored for the given SKU. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }


    List<String> getAllPurchasedSkus() {
        return new ArrayList<>(purchaseMap.keySet());
    }

    /**
     * Walks every stored purchase and keeps the SKUs whose item type equals the given one exactly;
     * returns an empty list when none match.
     */
    List<String> getSkusByType(String type) {
        List<String> result = new ArrayList<>();
        for (Purchase purchase : purchaseMap.values()) {
            if (purchase.getItemType().equals(type)) {
                result.add(purchase.getSku());
            }
        }

        return result;
    }

    void addSkuDetails(SkuDetails details) {
        skuDetailsMap.put(details.getProductId(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
