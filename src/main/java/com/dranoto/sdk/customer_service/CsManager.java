package com.dranoto.sdk.customer_service;

import android.app.Activity;

import com.dranoto.sdk.util.AppSession;

@SuppressWarnings("WeakerAccess")
public class CsManager extends AppSession {
    /**
     * The holder defers creating the instance until the first getInstance call. Class
     * initialization runs once, so every caller gets the same CsManagerImpl.
     */
    private static class InstanceHolder {
        private static final CsManager instance = new CsManagerImpl();
    }

    public static CsManager getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * Show a customer service page in a web view.
     *
     * @param activity       An Activity to launch the web view and show the alert dialog.
     * @param pageName       {@code "notice"}, {@code "guide"}, {@code "rule"} or {@code "qna"}
     */
    public void showCustomerServicePage(Activity activity, String pageName) { }


    /**
     * Start customer service activity if the user has signed in.
     *
     * @param activity       An Activity to launch the customer service activity.
     * @see          #showCustomerServicePage(Activity, String)
     */
    public void startCustomerServiceActivity(Activity activity) { }

    /**
     * Package-private, so only classes in this package can subclass or create it.
     */
    CsManager() {
    }

    /**
     * Does nothing here; CsManagerImpl supplies the behaviour for this and the public methods.
     */
    void openPage(Activity activity, String url, boolean login) {

    }
}
