/*
 * Start-up screen that loads its layout by name and sets PangSdk release mode unless the manifest
 * DebugMode string parses as true. It starts MainActivity and closes itself once PangSdk init
 * completes.
 */
package com.obsalio.w6;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dranoto.sdk.PangSdk;

public class PermissionActivity extends Activity {

    Activity mContext = null;
    private static String debugMode = "false";
    String TAG = PermissionActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("activity_permission", "layout", getPackageName()));
        mContext = this;

        try {
            debugMode = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("DebugMode");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // parseBoolean is true only for "true" in any case, so a missing value counts as release
        // mode.
        if (Boolean.parseBoolean(debugMode) == false) {
            PangSdk.setReleaseMode();
        }

        PangSdk.getInstance().init(mContext, new PangSdk.PangSdkInitializeListener() {
            @Override
            public void onCompleted() {
                Log.i(TAG,"init completed");
                startActivity(new Intent(mContext, MainActivity.class));
                mContext.finish();
            }

            // On an init error this activity stays open and MainActivity is not started.
            @Override
            public void onError(int code, String message) {
                Log.i(TAG,code + ":" + message);
            }
        });
    }

}
