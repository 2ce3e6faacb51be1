/**
 * Stand-in for the X3D engine's game activity: reads the app's manifest meta-data, hands the
 * lifecycle to the bridge registered with PlatformHelper, and on the back key asks the bridge
 * whether the SDK quits the game (_QdisSdkQuit) and lets it do so (_QddoSdkQuit).
 */
package com.xzg.x3dgame;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.xzg.x3dgame.lib.IQdSDKAbstract;
import com.xzg.x3dgame.lib.PlatformHelper;

public class X3DGameActivity extends Activity {
    private static final String TAG = "X3DGameActivity";

    public boolean getMetaDataBoolean(String name) {
        Bundle metaData = getMetaData();
        return metaData != null && metaData.getBoolean(name);
    }

    public String getMetaDataString(String name) {
        Bundle metaData = getMetaData();
        return metaData == null ? null : metaData.getString(name);
    }

    private Bundle getMetaData() {
        try {
            return getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no application info", e);
            return null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IQdSDKAbstract bridge = PlatformHelper.getBridge();
        if (bridge != null) {
            bridge._QdonStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IQdSDKAbstract bridge = PlatformHelper.getBridge();
        if (bridge != null) {
            bridge._QdonResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        IQdSDKAbstract bridge = PlatformHelper.getBridge();
        if (bridge != null) {
            bridge._QdonPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        IQdSDKAbstract bridge = PlatformHelper.getBridge();
        if (bridge != null) {
            bridge._QdonStop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        IQdSDKAbstract bridge = PlatformHelper.getBridge();
        if (bridge != null) {
            bridge._QdonRestart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IQdSDKAbstract bridge = PlatformHelper.getBridge();
        if (bridge != null) {
            bridge._QdonDestory();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IQdSDKAbstract bridge = PlatformHelper.getBridge();
        if (bridge != null) {
            bridge._QdonActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        IQdSDKAbstract bridge = PlatformHelper.getBridge();
        if (bridge != null) {
            bridge._QdonNewIntent(intent);
        }
    }

    /** The back key is the engine's: it goes to the quit check on release, never to onBackPressed. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                quit();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        quit();
    }

    private void quit() {
        IQdSDKAbstract bridge = PlatformHelper.getBridge();
        if (bridge != null && bridge._QdisSdkQuit()) {
            bridge._QddoSdkQuit(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            finish();
        }
    }
}
