/*
 * Singleton front end for gameplay tracking calls. Each public method first sends an SDKLog record
 * of its arguments when DebugFlags has flag 1048576 enabled, then checks for a user token in the
 * current AppSession. enterChannel, notifyLevelUp and notifyCharacterName return without tracking
 * when there is none, while leaveChannel always carries on. Channel and level work goes to one
 * TrackingImpl, level-ups are also logged to Facebook and Firebase, and character names go out as
 * a UserData request.
 */
package com.dranoto.sdk.tracking;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.network.vo.UserData;
import com.dranoto.sdk.util.AppSession;
import com.dranoto.sdk.util.DebugFlags;
import com.dranoto.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackingManager extends AppSession {
    private final TrackingImpl channelTracker;

    private static class SingletonHolder {
        private static final TrackingManager INSTANCE = new TrackingManager();
    }

    public static TrackingManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private TrackingManager() {
        channelTracker = new TrackingImpl();
    }

    /**
     * 채날 입장을 알린다.
     * @param channelId 입장 채널 id
     */
    public void enterChannel(String channelId) {
        // Only a null token counts as logged out here.
        final boolean tokenEmpty = AppSession.currentSession().getUserToken() == null;
        if (DebugFlags.isEnabled(1048576)) {
            // The debug log is sent before the token check, so calls that are then ignored are
            // still logged, with userToken false.
            new SDKLog.Builder(1048576, "enterChannel")
                    .put("channel", channelId)
                    .put("userToken", !tokenEmpty)
                    .build().send(null);
        }

        if (tokenEmpty) {
            Logger.debug("TrackingManager", "ignore channel tracking. need login");
            return;
        }
        channelTracker.startChannel(channelId);
    }

    /**
     * 채널 이탈을 알린다.
     */
    public void leaveChannel() {
        final boolean tokenEmpty = AppSession.currentSession().getUserToken() == null;
        if (DebugFlags.isEnabled(1048576)) {
            new SDKLog.Builder(1048576, "leaveChannel").put("userToken", !tokenEmpty).build().send(null);
        }
        // Unlike the other methods there is no token check here, so a leave request is sent even
        // when logged out.
        channelTracker.leaveChannel();
    }

    public void notifyLevelUp(int level) {
        final boolean tokenEmpty = AppSession.currentSession().getUserToken() == null;
        if (DebugFlags.isEnabled(1048576)) {
            new SDKLog.Builder(1048576, "notifyLevelUp")
                    .put("userToken", !tokenEmpty)
                    .put("level", level)
                    .build().send(null);
        }
        if (tokenEmpty) {
            Logger.debug("TrackingManager", "ignore level up tracking. need login");
            return;
        }

        // Facebook 이벤트 로깅
        if (FacebookSdk.isInitialized()) {
            AppEventsLogger logger = AppEventsLogger.newLogger(PangApplication.getApplication());
            Bundle params = new Bundle();
            params.putInt("fb_level", level);
            logger.logEvent("fb_mobile_level_achieved", params);
        }

        // Firebase 이벤트 로깅
        try {
            Bundle params = new Bundle();
            params.putInt("level", level);
            FirebaseAnalytics.getInstance(PangApplication.getApplication()).logEvent("level_up", params);
        } catch (Exception e) {
            Logger.error("TrackingManager", "notifyLevelUp: firebase level logEvent fail.");
        }

        // TrackingImpl drops this level if no channel has been started.
        channelTracker.levelUp(level);
    }

    public void notifyCharacterName(String world, String character) {
        final boolean tokenEmpty = AppSession.currentSession().getUserToken() == null;
        if (DebugFlags.isEnabled(1048576)) {
            new SDKLog.Builder(1048576, "notifyCharacterName")
                    .put("userToken", !tokenEmpty)
                    .put("channel", world)
                    .put("name", character)
                    .build().send(null);
        }
        if (tokenEmpty) {
            Logger.debug("TrackingManager", "ignore character name tracking. need login");
            return;
        }

        try {
            // The request body is {"character_added":[world, character]}, with world at index 0
            // and character at index 1; on a JSONException the trace is only printed and nothing
            // is sent.
            new UserData(new JSONObject()
                    .put("character_added", new JSONArray().put(0, world).put(1, character)))
                    .send(null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
