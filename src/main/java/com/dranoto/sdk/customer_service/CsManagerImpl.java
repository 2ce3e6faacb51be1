/*
 * Opens customer service pages in CsWebActivity, building each page URL from the game's pgmp base
 * URL and Base64 app data taken from the current session. startCustomerServiceActivity shows the
 * menu fragment only when game information exists and the user is logged in, and it keeps a weak
 * reference to the activity for that fragment. The page URLs are fixed once, when the class is
 * first loaded, so game information must already be in the session then for any page to open.
 */
package com.dranoto.sdk.customer_service;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.util.AppSession;
import com.dranoto.sdk.util.DebugFlags;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.network.vo.SDKLog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public final class CsManagerImpl extends CsManager {
    /**
     * Weak so this long-lived singleton does not keep a finished activity alive; volatile so a
     * write here is seen by readers on other threads.
     */
    private volatile WeakReference<Activity> activityRef;

    CsManagerImpl() {
    }

    Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    @Override
    public void startCustomerServiceActivity(Activity activity) {
        // True when game information is missing or no user is logged in.
        boolean shouldIgnoreRequest = !(AppSession.currentSession().getGameInformation() != null && LoginManager.getInstance().isLogin());
        if (DebugFlags.isEnabled(32)) {
            new SDKLog.Builder(32, "showCustomerServiceCenter")
                      .put("ignore", shouldIgnoreRequest)
                      .build()
                      .send(null);
        }

        if (shouldIgnoreRequest) {
            Logger.debug(TAG, "GameInformation is null or not logged");
            return;
        }

        // Recorded only for accepted requests; CsFragment reads it back through getActivity for
        // the cafe button.
        activityRef = new WeakReference<>(activity);
        FragmentHelper.create(activity, CsFragment.class).show(activity);
    }

    private static final String TAG = "CsManager";

    @Override
    public void showCustomerServicePage(Activity activity, String pageName) {
        if (activity == null || TextUtils.isEmpty(pageName)) {
            return;
        }

        // Names match ignoring case, so "NOTICE" opens the notice page; an unknown name does
        // nothing.
        if ("notice".equalsIgnoreCase(pageName)) {
            openPage(activity, noticeUrl, false);
        } else if ("guide".equalsIgnoreCase(pageName)) {
            openPage(activity, guideUrl, false);
        } else if ("rule".equalsIgnoreCase(pageName)) {
            openPage(activity, ruleUrl, false);
        } else if ("qna".equalsIgnoreCase(pageName)) {
            openPage(activity, qnaUrl, true);
        }
    }

    @Override
    void openPage(Activity activity, String url, boolean login) {
        String errorMessage = null;

        String appData = null;

        // Both checks run before returning, so when both fail the second message is the one
        // logged; either failure shows the network error dialog and opens nothing.
        if (TextUtils.isEmpty(baseUrl)) {
            errorMessage = "Empty pgmp url";
        }

        if (AppSession.currentSession().getGameInformation() == null
            || AppSession.currentSession().getGameInformation().getPgmpAppData() == null
            || (login && AppSession.currentSession().getAccountId() == null)) {
            Logger.error(TAG, "## pgmp null");
            errorMessage = "GameInformation or pgmp or accountId is null";
        }

        if (errorMessage != null) {
            Logger.warn(TAG, "Show cs page: " + errorMessage);
            DialogHelper.showNetworkError(activity);
            return;
        }

        // Pages that need the user also get the account id in the app data
        if (login) {
            // If the app data is not a JSON object, appData stays null and the empty check below
            // shows the error.
            try {
                JSONObject json = new JSONObject(AppSession.currentSession().getGameInformation().getPgmpAppData());
                // put replaces any psky_accountid the app data already had.
                json.put("psky_accountid", AppSession.currentSession().getAccountId());
                appData = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            appData = AppSession.currentSession().getGameInformation().getPgmpAppData();
        }

        if (TextUtils.isEmpty(appData)) {
            Logger.warn(TAG, "Show cs page: app data error");
            DialogHelper.showNetworkError(activity);
            return;
        }

        // App data goes Base64-encoded on one line in the appdata parameter, escaped for the query.
        // For example, "{}" becomes "e30%3D".
        String pageUrl = url + "?appdata=" + Uri.encode(Base64.encodeToString(appData.getBytes(), Base64.NO_WRAP));
        Logger.info(TAG, pageUrl);
        // CsWebActivity reads the URL back from the extra that createIntent sets.
        activity.startActivity(CsWebActivity.createIntent(activity, pageUrl));
    }

    /**
     * Null or empty when no pgmp URL was known at class load; openPage checks it on every call.
     */
    private static String baseUrl;
    private static final String pageBaseUrl;

    static final String noticeUrl;
    static final String qnaUrl;
    static final String guideUrl;
    static final String ruleUrl;

    static {
        // When this is read before any game information is loaded, the base stays empty and no page
        // opens.
        GetGameInformation.Data gameInformation = AppSession.currentSession().getGameInformation();
        String gamePgmpUrl = gameInformation != null ? gameInformation.getPgmpUrl() : null;

        // A trailing slash is added so the relative page paths join correctly, e.g. "host/app"
        // becomes "host/app/".
        if (!TextUtils.isEmpty(gamePgmpUrl) && !gamePgmpUrl.endsWith("/")) {
            gamePgmpUrl += "/";
        }

        baseUrl = gamePgmpUrl;

        // With a null base the page URLs are still built and begin with the text "null", but
        // openPage stops at its empty base check before using them.
        pageBaseUrl = baseUrl + "pgp/pgmp_new/webview/";
        noticeUrl   = pageBaseUrl + "bbs/notice/list.jsp";
        qnaUrl      = pageBaseUrl + "mypage/myqna/list.jsp";
        guideUrl    = pageBaseUrl + "bbs/guide/list.jsp";
        ruleUrl     = pageBaseUrl + "bbs/operation_rule.jsp";
    }
}
