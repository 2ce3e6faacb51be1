/*
 * Empty marker interface shared by the store base activity and PurchaseManager.
 */
package com.dranoto.sdk.billing;

public interface BillingStore {
}
