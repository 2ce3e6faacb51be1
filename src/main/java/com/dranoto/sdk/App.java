package com.dranoto.sdk;

import androidx.annotation.CallSuper;
import androidx.multidex.MultiDexApplication;

/**
 * Android MultiDexApplication class 상속 사용시 MultiDexApplication 대신 사용.
 */
public class App extends MultiDexApplication {

    @Override
    @CallSuper
    public void onCreate() {
        super.onCreate();
        // This must run before any PangSdk.getInstance call, because the PangSdk constructor
        // throws when no Application is set.
        PangApplication.setApplication(this);
    }

}
