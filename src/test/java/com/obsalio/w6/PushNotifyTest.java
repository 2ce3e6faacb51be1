/*
 * Walks one logged-in session through push flag updates, custom events and notification data. A
 * successful updatePushFlags stores the night flag both locally and on the server account. A
 * failed one leaves the stored flag as it was. Each listener outcome is appended to results as a
 * string, so the test waits on the list size to know which call has answered.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.fcm.OnNotificationEventListener;
import com.dranoto.sdk.util.AppSession;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Push flags (night flag kept only on success), the FCM token, custom events, notification data. */
public class PushNotifyTest extends Host {
    private final List<String> results = new ArrayList<>();

    /** A game screen that takes notification data. */
    public static class InboxActivity extends Activity implements OnNotificationEventListener {
        /**
         * Records each delivery, so the test can show the data arrived exactly once.
         */
        final List<String> received = new ArrayList<>();

        @Override
        public void onReceiveNotificationData(String data) {
            received.add(data);
        }
    }

    @Test
    public void pushFlagsTokenEventsAndNotificationData() throws Exception {
        startGame(true);
        login("pusher");
        PangSdk sdk = PangSdk.getInstance();

        sdk.updatePushFlags(false, true, listener());
        waitFor(() -> results.size() == 1);
        assertEquals("ok", results.get(0));
        // The successful call passed true for night, so the local flag reads true.
        assertTrue(sdk.getPushFlagNight());
        JSONObject account = account("pusher");
        assertFalse(account.getBoolean("push"));
        assertTrue(account.getBoolean("night"));
        // The token asked for at init goes with every request.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), server.lastBody("/push").getString("fcm_token"));

        // The failing call asks for night off; getPushFlagNight still reading true shows nothing
        // was saved.
        server.setError("/push", 503, "maintenance");
        sdk.updatePushFlags(true, false, listener());
        waitFor(() -> results.size() == 2);
        assertEquals("503 maintenance", results.get(1));
        assertTrue(sdk.getPushFlagNight());

        Bundle params = new Bundle();
        params.putString("stage", "1-3");
        sdk.notifyEvent("tutorial_done", params);
        // The event name and its params reach both analytics loggers, seen here through their log
        // lines.
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").toString().contains("tutorial_done stage=1-3"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("tutorial_done stage=1-3"));

        // Stored notification data goes once, to the next resumed activity that takes it.
        AppSession.preferences().setNotificationData("event/7");
        // The game activity resumes first, yet the data still reaches the inbox afterwards, and
        // only once.
        game.pause().resume();
        ActivityController<InboxActivity> inbox = Robolectric.buildActivity(InboxActivity.class).setup();
        inbox.pause().resume();
        assertEquals("[event/7]", inbox.get().received.toString());
    }

    private PangSdk.OnUpdatePushFlagListener listener() {
        return new PangSdk.OnUpdatePushFlagListener() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onError(int code, String message) {
                results.add(code + " " + message);
            }
        };
    }
}
