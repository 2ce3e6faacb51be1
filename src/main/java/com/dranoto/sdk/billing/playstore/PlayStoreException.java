/*
 * Checked exception that carries only a message string.
 */
package com.dranoto.sdk.billing.playstore;

public class PlayStoreException extends Exception {

  public PlayStoreException(String s) {
    super(s);
  }
}
