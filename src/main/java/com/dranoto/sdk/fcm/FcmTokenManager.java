/*
 * requestToken returns at once, and the token arrives later through a Firebase task. A failed
 * fetch leaves the receiver uncalled, so callers must not wait on it.
 */
package com.dranoto.sdk.fcm;

import androidx.annotation.NonNull;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.util.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Asks Firebase messaging for this install's token and hands it to the receiver. A failed
 * request is only logged; the receiver is then not called.
 */
public class FcmTokenManager {

    public void requestToken(@NonNull final PangSdk.OnFcmTokenReceiver receiver) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Logger.w("FcmTokenManager", "requestToken: fetching the token failed.");
                    return;
                }
                // The listener is added without an executor, so this runs on the main thread; each
                // call to requestToken gets a callback of its own.
                receiver.onReceived(task.getResult());
            }
        });
    }
}
