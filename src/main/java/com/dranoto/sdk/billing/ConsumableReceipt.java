/*
 * Collects pairs of product id and order id in a Bundle so that the set can travel between
 * components as a Parcelable. Each product id holds one order id, and putting the same product id
 * again replaces the earlier one. toJSONArray turns the pairs into objects with productId and
 * orderId fields.
 */
package com.dranoto.sdk.billing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsumableReceipt implements Parcelable {

    private Bundle bundle;

    public ConsumableReceipt() {
        bundle = new Bundle();
    }

    public ConsumableReceipt(String productId, String orderId) {
        this();
        bundle.putString(productId, orderId);
    }

    public ConsumableReceipt put(String productId, String orderId) {
        bundle.putString(productId, orderId);
        return this;
    }

    public JSONArray toJSONArray() {
        JSONArray jsonArray = new JSONArray();
        for (String productId : getProductIdSet()) {
            try {
                // An entry that fails to serialize is skipped, and the array's order is whatever
                // the Bundle's key set yields.
                jsonArray.put(new JSONObject().put("productId", productId).put("orderId", getOrderId(productId)));
            } catch (Exception e) { }
        }
        return jsonArray;
    }

    private ConsumableReceipt(Parcel in) {
        // Reads back the Bundle written by writeToParcel, using this class's loader for its
        // contents.
        bundle = in.readBundle(getClass().getClassLoader());
    }

    public boolean has(String productId) {
        return bundle.containsKey(productId);
    }

    public boolean isEmpty() {
        return bundle.isEmpty();
    }

    public int size() {
        return bundle.size();
    }

    public String getOrderId(String productId) {
        return bundle.getString(productId);
    }

    public Set<String> getProductIdSet() {
        return bundle.keySet();
    }

    public static final Creator<ConsumableReceipt> CREATOR = new Creator<ConsumableReceipt>() {
        @Override
        public ConsumableReceipt createFromParcel(Parcel in) {
            return new ConsumableReceipt(in);
        }

        @Override
        public ConsumableReceipt[] newArray(int size) {
            return new ConsumableReceipt[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }
}
