/*
 * Checks that a ConsumableReceipt built with a repeated product id survives a Parcel round trip.
 * Its JSON must then hold one productId/orderId pair per product, with the later put replacing the
 * earlier order.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.dranoto.sdk.billing.ConsumableReceipt;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** A receipt keeps one order per product through a parcel and into the JSON the stores send. */
@RunWith(RobolectricTestRunner.class)
public class ConsumableReceiptTest {

    @Test
    public void parcelAndJsonKeepTheLastOrderOfEachProduct() throws Exception {
        ConsumableReceipt receipt = new ConsumableReceipt("gem_100", "ONE-1").put("gem_500", "ONE-2").put("gem_500", "ONE-3");
        Parcel parcel = Parcel.obtain();
        receipt.writeToParcel(parcel, 0);
        // Reading must start again from position 0, since writing left the position at the end of
        // the data.
        parcel.setDataPosition(0);
        ConsumableReceipt back = ConsumableReceipt.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        JSONArray json = back.toJSONArray();
        // Collecting into a map makes the check independent of the array's order.
        Map<String, String> orders = new HashMap<>();
        for (int i = 0; i < json.length(); i++) {
            orders.put(json.getJSONObject(i).getString("productId"), json.getJSONObject(i).getString("orderId"));
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("gem_100", "ONE-1");
        expected.put("gem_500", "ONE-3");
        assertEquals(expected, orders);
    }
}
