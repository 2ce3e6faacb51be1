/*
 * Holds the process-wide Application and tracks which activity is in the foreground.
 * setApplication takes effect once: on pre-Lollipop devices it updates the security provider and
 * prepares TLS 1.2, then initialises AppInitializer and registers lifecycle callbacks. The
 * callbacks record the resumed activity's component and hand any stored notification link to a
 * resumed activity that implements OnNotificationEventListener. PangSdk's constructor requires the
 * Application to be set before its first use.
 */
package com.dranoto.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.dranoto.sdk.fcm.OnNotificationEventListener;
import com.dranoto.sdk.util.AppInitializer;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public final class PangApplication {

    private static Application application;
    /**
     * volatile so a read from another thread sees the latest value; null before the first resume
     * and after the recorded class is destroyed.
     */
    private static volatile ComponentName currentComponent;

    public static void setApplication(Application app) {
        // Later calls are ignored, so the first Application passed is kept and the callbacks are
        // registered only once.
        if ( application != null ) {
            return;
        }

        application = app;

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            try {
                // Failures here are only printed, so setup carries on with the provider the device
                // already has.
                ProviderInstaller.installIfNeeded(application);
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            }
            catch(GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException |
                      NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
        }

        AppInitializer.init(application);

        try {
            // Any exception is swallowed, leaving the Application stored while currentComponent is
            // never updated.
            registerActivityCallbacks();
        } catch (Exception e) {

        }
    }

    public static Application getApplication() {
        return application;
    }

    public static ComponentName getCurrentComponentName() {
        return currentComponent;
    }

    private static void registerActivityCallbacks() {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // do nothing
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentComponent = activity.getComponentName();

                // The link is cleared before the listener runs so it is delivered once; if the
                // resumed activity is not a listener, the link stays stored for the next one that
                // is.
                String link = PangSdk.getInstance().getPreferences().getNotificationData();
                if ( link != null && (activity instanceof OnNotificationEventListener) ) {
                    PangSdk.getInstance().getPreferences().setNotificationData(null);
                    // 알림 데이터를 리스너로 전달
                    ((OnNotificationEventListener) activity).onReceiveNotificationData(link);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if ( currentComponent == null ) {
                    return;
                }

                // Matching is by class name only, so destroying an unrelated activity leaves the
                // record untouched.
                if ( activity.getComponentName().getClassName().equals(currentComponent.getClassName()) ) {
                    currentComponent = null;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // do nothing
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // do nothing
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // do nothing
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // do nothing
            }
        });
    }
}
