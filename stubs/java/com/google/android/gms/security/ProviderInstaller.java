/**
 * Stand-in for Google Play services' ProviderInstaller: there is no Play services security
 * provider to install here, so the platform's providers stay as they are; the call is logged.
 */
package com.google.android.gms.security;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.security.Security;

public final class ProviderInstaller {
    private ProviderInstaller() {
    }

    /**
     * Installs nothing and never throws, unlike Play services, which puts its updated provider
     * first.
     */
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        Log.i("ProviderInstaller", "installIfNeeded: keeping the platform providers, first is "
                + Security.getProviders()[0].getName());
    }
}
