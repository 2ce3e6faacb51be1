/** Stand-in for Google Play services: Play services need an update the user can make. */
package com.google.android.gms.common;

/**
 * Carries no status code or repair intent, unlike Play services'.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
