/*
 * Application start-up that reads Adjust settings from the manifest metadata and calls
 * AdjustHelper.onCreate. It then registers activity callbacks so that every activity resume and
 * pause reaches Adjust.
 */
package com.obsalio.w6;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dranoto.sdk.App;

public class MainApplication extends App {

    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            AdjustHelper.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            AdjustHelper.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 获取 AndroidManifest.xml 里配置的 metadata 对应三方数据
        Bundle data = null;
        try {
            data = this.getPackageManager().getApplicationInfo(this.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Without metadata, Adjust is neither started nor hooked to activity lifecycles.
        if (data == null) {
            Log.e("MainApplication", "Error : MetaData is null");
            return;
        }

        String adjustToken = data.getString("AdjustToken");
        Boolean isDebugMode = data.getBoolean("DebugMode");
        int platformType;

        String strPlatformType = data.getString("PlatformType");

        // Only "google", in any letter case, selects TYPE_GOOGLE; any other value or a missing key
        // selects TYPE_ONESTORE.
        if ("google".equalsIgnoreCase(strPlatformType)) {
            platformType = AdjustHelper.TYPE_GOOGLE;
        } else {
            platformType = AdjustHelper.TYPE_ONESTORE;
        }

        // Each value is stored as a string and parsed here. A missing or non-numeric entry throws
        // NumberFormatException, which stops onCreate before Adjust starts.
        long adjustSecret=Long.parseLong(data.getString("AdjustSecret"));
        long adjustInfo1=Long.parseLong(data.getString("AdjustInfo1"));
        long adjustInfo2=Long.parseLong(data.getString("AdjustInfo2"));
        long adjustInfo3=Long.parseLong(data.getString("AdjustInfo3"));
        long adjustInfo4=Long.parseLong(data.getString("AdjustInfo4"));

        // 把adjust中Token和platformType进行初始化
        AdjustHelper.onCreate(this, adjustToken,platformType,isDebugMode,adjustSecret,adjustInfo1,adjustInfo2,adjustInfo3,adjustInfo4);
        // Registered after AdjustHelper.onCreate, so Adjust is started before the first resume
        // reaches it.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

    }



}
