/*
 * Wraps a billing response code with a readable message, where only code 0 counts as success.
 */
package com.dranoto.sdk.billing.playstore;

@SuppressWarnings("WeakerAccess")
public class IabResult {
    public IabResult(int response, String message) {
        mResponse = response;
        // A null or blank message is replaced by the code's description; otherwise the description
        // is appended, so "Sold out" becomes "Sold out (response: <description>)".
        if (message == null || message.trim().length() == 0) {
            mMessage = BillingHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + BillingHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return mResponse;
    }
    public String getMessage() {
        return mMessage;
    }
    // 0 is the billing "OK" response code
    public boolean isSuccess() {
        return mResponse == 0;
    }
    public boolean isFailure() {
        return !isSuccess();
    }
    @Override
    public String toString() { return "IabResult: " + getMessage();  }

    int mResponse;
    String mMessage;
}
