/*
 * Game activity that hands a new GamePlatformSdk to PlatformHelper after the base activity is
 * created, and lets PangSdk consume key events before the engine sees them.
 */
package com.obsalio.w6;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dranoto.sdk.PangSdk;
import com.xzg.x3dgame.X3DGameActivity;
import com.xzg.x3dgame.lib.PlatformHelper;

public class MainActivity extends X3DGameActivity {

    private Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlatformHelper.init(new GamePlatformSdk(this), this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (PangSdk.dispatchKeyEvent(this, event, true)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
