/*
 * Holds the SDK's process-wide state in statics: one SdkSession for values of this run, and one
 * lazily built SdkPreferences over the "dranoto_sdk" SharedPreferences file. sign and
 * getUserKeyInfo read the session's api key and account id at call time, so they reflect whatever
 * was last set. onLoginCompleted snapshots the current user id as login info, so it must come
 * after setUserId. setUserId(null) or reset clears the snapshot.
 */
package com.dranoto.sdk.util;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.vo.GetGameInformation;

/**
 * Base of the SDK's managers: gives them the one session (values of this run) and the one
 * preferences store (values kept across runs).
 */
public class AppSession {

    private static final SdkSession session = new SdkSession();
    private static SdkPreferences preferences;

    protected AppSession() {
    }

    public static SdkSession currentSession() {
        return session;
    }

    /**
     * Synchronized so two threads cannot build two wrappers; the first call needs
     * PangApplication's application to be available.
     */
    public static synchronized SdkPreferences preferences() {
        if (preferences == null) {
            Application app = PangApplication.getApplication();
            preferences = new SdkPreferences(app.getSharedPreferences("dranoto_sdk", Context.MODE_PRIVATE));
        }
        return preferences;
    }

    public static UserKeyInfo getUserKeyInfo() {
        // A new wrapper on each call, built from the current account id, which is null when no
        // user id is set.
        return new UserKeyInfo(session.getAccountId());
    }

    /**
     * Signs the payload with the app's api key.
     */
    public static Signer.SignedData sign(String payload) {
        // When the resource is missing or empty the key is null, and it goes to Signer as is.
        return Signer.sign(payload, session.getApiKey());
    }

    public static final class UserKeyInfo {
        private final String userKey;

        UserKeyInfo(String userKey) {
            this.userKey = userKey;
        }

        public String getUserKey() {
            return userKey;
        }
    }

    public static final class AppInfo {
        private final String packageName;

        AppInfo(String packageName) {
            this.packageName = packageName;
        }

        /**
         * This app's page on the store that installed it; the Play Store page when neither did.
         */
        public String getStoreUrl() {
            // 2 is StoreDetector's code for the OneStore installers; a Play Store install (1) or
            // an unknown installer (0) gets the Play Store url.
            if (ActivityNavigator.StoreDetector.detectStore(packageName) == 2) {
                return "https://m.onestore.co.kr/mobilepoc/apps/appsDetail.omp?packageName=" + packageName;
            }
            return "https://play.google.com/store/apps/details?id=" + packageName;
        }
    }

    /**
     * Values of this run. Request threads read them, so the fields are volatile.
     */
    public static class SdkSession {
        private volatile GetGameInformation.Data gameInformation;
        private volatile String userId;
        private volatile String userToken;
        private volatile UserKeyInfo loginInfo;
        private volatile String fcmToken;

        SdkSession() {
        }

        /**
         * Clears every run value at once; the api key and app info are not fields and are read
         * fresh on each call, so reset leaves them alone.
         */
        public void reset() {
            gameInformation = null;
            userId = null;
            userToken = null;
            loginInfo = null;
            fcmToken = null;
        }

        /**
         * The string resource dranoto_api_key of the app; null when it is absent or empty.
         */
        public String getApiKey() {
            Application app = PangApplication.getApplication();
            // getIdentifier looks the resource up by name at run time and returns 0 when the app
            // defines no such string.
            int id = app.getResources().getIdentifier("dranoto_api_key", "string", app.getPackageName());
            if (id == 0) {
                return null;
            }
            String key = app.getString(id);
            return TextUtils.isEmpty(key) ? null : key;
        }

        public AppInfo getAppInfo() {
            return new AppInfo(PangApplication.getApplication().getPackageName());
        }

        public GetGameInformation.Data getGameInformation() {
            return gameInformation;
        }

        public void setGameInformation(GetGameInformation.Data gameInformation) {
            this.gameInformation = gameInformation;
        }

        public String getFcmToken() {
            return fcmToken;
        }

        public void setFcmToken(String fcmToken) {
            this.fcmToken = fcmToken;
        }

        public String getUserToken() {
            return userToken;
        }

        public void setUserToken(String userToken) {
            this.userToken = userToken;
        }

        /**
         * A null id signs the user out: the login info goes with it.
         */
        public void setUserId(String userId) {
            this.userId = userId;
            if (userId == null) {
                loginInfo = null;
            }
        }

        public String getAccountId() {
            return userId;
        }

        public UserKeyInfo getLoginInfo() {
            return loginInfo;
        }

        public void onLoginCompleted() {
            loginInfo = new UserKeyInfo(userId);
        }
    }
}
