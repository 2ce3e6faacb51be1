/*
 * Checked exception carrying an IabResult; every constructor funnels into the (IabResult,
 * Exception) one, which takes the message from the result and keeps the result for getResult.
 */
package com.dranoto.sdk.billing.playstore;

public class BillingFailureException extends Exception {
  IabResult result;

  public BillingFailureException(IabResult r) {
    this(r, null);
  }

  public BillingFailureException(int response, String message) {
    this(new IabResult(response, message));
  }

  public BillingFailureException(IabResult r, Exception cause) {
    super(r.getMessage(), cause);
    result = r;
  }

  public BillingFailureException(int response, String message, Exception cause) {
    this(new IabResult(response, message), cause);
  }

  public IabResult getResult() {
    return result;
  }
}
