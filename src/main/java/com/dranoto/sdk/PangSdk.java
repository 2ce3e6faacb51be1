/*
 * Singleton entry point the host game calls for SDK setup, language, push settings, event
 * tracking, dialogs and the cafe panel. init and initData share initInternal, which moves state
 * from NONE to INITIALIZING under a lock, checks the API key, resets the session and hands the
 * activity, listener and permissions to SdkInitializer. The cafe calls act only once state is
 * READY, and gameFinish sets state back to NONE so a later init runs fully. Most other methods
 * forward to managers such as TrackingManager, DialogHelper, FragmentHelper and CsManager.
 */
package com.dranoto.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dranoto.sdk.customer_service.CsManager;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.fcm.FcmTokenManager;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.network.Constants;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.network.vo.UpdatePushFlag;
import com.dranoto.sdk.theme.ThemeProvider;
import com.dranoto.sdk.tracking.TrackingManager;
import com.dranoto.sdk.util.ActivityNavigator;
import com.dranoto.sdk.util.AppSession;
import com.dranoto.sdk.util.DebugFlags;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.SdkPreferences;
import com.dranoto.sdk.view.BackPressController;

import java.util.Locale;

public final class PangSdk extends AppSession {
    private FcmTokenManager fcmManager;
    private SdkInitializer sdkCore;

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialisation
     * makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final PangSdk INSTANCE = new PangSdk();
    }

    /**
     * Init progress, NONE to INITIALIZING to READY; volatile so the unsynchronised checks in the
     * cafe methods and initInternal's later writes are seen across threads.
     */
    volatile int state = STATE_NONE;

    static final int STATE_NONE = 0;
    static final int STATE_INITIALIZING = 1;
    static final int STATE_READY = 2;

    public static PangSdk getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private PangSdk() {
        if ( PangApplication.getApplication() == null ) {
            // Thrown when getInstance is first called before PangApplication.setApplication; since
            // the holder class then fails to initialise, every later getInstance call fails too.
            throw new ExceptionInInitializerError(ApplicationRequirement.requirementMessage);
        }

        initCore();
    }

    public void setLanguage(String language) {
        // An unsupported code such as "ja" only prints a stack trace and leaves the stored
        // language unchanged; a null code throws from the switch in isSupportedLanguage.
        if ( !LanguageUtil.isSupportedLanguage(language) ) {
            (new IllegalArgumentException("Not supported language: "+language)).printStackTrace();
            return;
        }

        final String current = getPreferences().getLanguage();
        if ( current != null && current.equals(language) ) {
            // same language
            return;
        }

        // clear cache
        ThemeProvider.getInstance().clearCache();

        // preference update
        getPreferences().setLanguage(language);
    }

    public Locale getLocale() {
        // When the stored code is null or unknown, LanguageUtil.getLocale falls back to the device
        // default locale.
        return LanguageUtil.getLocale(getLanguage());
    }

    public String getLanguage() {
        return getPreferences().getLanguage();
    }

    /**
     * Static, so it can run before getInstance; it switches both the stored preference and the
     * network constants to release mode.
     */
    public static void setReleaseMode() {
        AppSession.preferences().setReleaseMode();
        // network 영역 릴리즈 모드 설정
        Constants.setReleaseMode();
    }

    /**
     * init runs with UI and the given permissions; initData runs the same path without UI and with
     * an empty permission list.
     */
    public void init(@NonNull Activity activity, PangSdkInitializeListener listener, String... permissions) {
        initInternal(true, activity, listener, permissions);
    }

    public void initData(@NonNull Activity activity, PangSdkInitializeListener listener) {
        initInternal(false, activity, listener);
    }

    public void showCustomerServiceCenter(Activity activity) {
        CsManager.getInstance().startCustomerServiceActivity(activity);
    }

    public interface OnUpdatePushFlagListener {
        void onSuccess();

        void onError(int code, String message);
    }

    public boolean getPushFlagNight() {
        return getPreferences().isPushFlagNight();
    }

    /**
     * The night flag is saved locally only after the server reports success, and the push flag is
     * not stored here; listener must not be null.
     */
    public void updatePushFlags(boolean push, boolean night, final OnUpdatePushFlagListener listener) {
        UpdatePushFlag request = new UpdatePushFlag(push, night);
        request.send(new Request.OnRequestListener<UpdatePushFlag>() {
            @Override
            public void onResponse(UpdatePushFlag response) {
                if ( response.isSuccess() ) {
                    getPreferences().setPushFlagNight(night);
                    listener.onSuccess();
                } else {
                    listener.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }

            @Override
            public void onFailure(UpdatePushFlag request) {
                listener.onError(request.getErrorCode(), request.getErrorMessage());
            }
        });
    }

    public void enterChannel(String channelName) {
        TrackingManager.getInstance().enterChannel(channelName);
    }

    public void leaveChannel() {
        TrackingManager.getInstance().leaveChannel();
    }

    public void notifyLevelUp(int level) {
        TrackingManager.getInstance().notifyLevelUp(level);
    }

    public void notifyChangedCharacterName(String oldName, String newName) {
        TrackingManager.getInstance().notifyCharacterName(oldName, newName);
    }

    public void notifyEvent(String event, Bundle bundle) {
        // Facebook logging is skipped until its SDK is initialised; a Firebase failure is logged
        // and swallowed so the call never throws from that step.
        if ( FacebookSdk.isInitialized() ) {
            AppEventsLogger.newLogger(PangApplication.getApplication()).logEvent(event, bundle);
        }
        try {
            FirebaseAnalytics.getInstance(PangApplication.getApplication()).logEvent(event, bundle);
        } catch (Exception e) {
            Logger.log("PangSdk", "firebase custom logEvent exception " + event);
            e.printStackTrace();
        }
    }

    public void showNaverCafe(Activity activity) {
        // Both cafe calls need a finished init; before that they only write a log line.
        if ( sdkCore == null || state != STATE_READY ) {
            Logger.log("PangSdk", "init not completed");
        } else {
            sdkCore.startNaverGlink(activity);
        }
    }

    public void hideNaverCafe(Activity activity) {
        if ( sdkCore == null || state != STATE_READY ) {
            Logger.log("PangSdk", "init not completed");
        } else {
            sdkCore.stopNaverGlink(activity);
        }
    }

    @Deprecated
    public static void setAppFinishOnBackPressed(Activity activity, boolean finish) {
        // An activity without a controller makes this a no-op.
        BackPressController controller = BackPressController.from(activity);
        if ( controller != null ) {
            controller.setFinishable(finish);
        }
    }

    public void gameFinish(Activity activity) {
        // When debug flag 16 is on, a log record is sent with no listener before anything is
        // reset.
        if ( DebugFlags.isEnabled(16) ) {
            new SDKLog.Builder(16, "gameFinish").build().send(null);
        }

        // reset session
        state = STATE_NONE;
        // The state is reset before the session, so a later init runs fully again.
        AppSession.currentSession().reset();

        // Navigation runs last, after state and session have been reset.
        ActivityNavigator.finish(activity);
    }

    public interface OnGameFinishDialogListener {
        /**
         * 게임 종료팝업에서 종료하기 버튼을 누르면 겜 종료절차 시작 전에 호출됨.
         * @return true 리턴 시 게임종료 로직 동작 안함.
         */
        boolean onFinish();
    }

    /**
     * 게임 종료 팝업 Dialog.
     * @param activity 팝업을 띄울 Activity
     * @param gameFinishListener 게임종료 처리 중 이벤트 리스너
     */
    public void showGameFinishDialog(@NonNull final Activity activity, final OnGameFinishDialogListener gameFinishListener) {
        DialogHelper.showGameFinish(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts; a listener returning true stops the finish
                // sequence.
                if ( which == DialogInterface.BUTTON_POSITIVE ) {
                    if ( gameFinishListener != null && gameFinishListener.onFinish() ) {
                        return;
                    }

                    gameFinish(activity);
                }
            }
        });
    }

    public void showGameRatingDialog(@NonNull final Activity activity) {
        DialogHelper.createBuilder()
                .setLayoutResId(R.layout.dialog_rating)
                .setButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ( which == DialogInterface.BUTTON_POSITIVE ) {
                            goStore(activity);
                        }
                    }
                })
                .show(activity);
    }

    /**
     * 스토어를 오픈하는 함수.
     * @param activity
     */
    public static void goStore(final @NonNull Activity activity) {
        // A missing session or app info passes a null store URL to openStore.
        ActivityNavigator.openStore(activity,
                AppSession.currentSession() != null && AppSession.currentSession().getAppInfo() != null
                        ? AppSession.currentSession().getAppInfo().getStoreUrl() : null);
    }

    public static boolean dispatchKeyEvent(@NonNull Activity activity, KeyEvent event, boolean defaultAction) {
        return FragmentHelper.dispatchKeyEvent(activity, event, defaultAction);
    }

    public static boolean onBackPressed(@NonNull Activity activity) {
        return FragmentHelper.onBackPressed(activity);
    }

    public void requestFcmToken(@NonNull OnFcmTokenReceiver tokenReceiver) {
        // Created on first request and reused afterwards; creation is not synchronised.
        if ( fcmManager == null ) {
            fcmManager = new FcmTokenManager();
        }

        fcmManager.requestToken(tokenReceiver);
    }

    public interface OnFcmTokenReceiver {
        void onReceived(String fcmToken);
    }

    private void initInternal(boolean showUi, final Activity activity, final PangSdkInitializeListener listener, final String... permissions) {
        // In test mode the toast appears on every call, even one that returns early below.
        if ( !Constants.isReleaseMode() ) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity.getApplicationContext(), "Test Mode\nDranoTo SDK 0.4.53\nAndroid SDK " + Build.VERSION.SDK_INT, Toast.LENGTH_LONG).show();
                }
            });
        }

        synchronized(this) {
            // 이전 호출로 초기화가 진행중임.
            if ( this.state == STATE_INITIALIZING ) {
                // A call made while initialising returns without ever calling its own listener.
                return;
            }

            // 이전 호출로 초기화 완료 상태임.
            if ( this.state == STATE_READY ) {
                // The listener is called at once on the caller's thread, so a repeat init after
                // success does no work.
                listener.onCompleted();
                return;
            }

            // Set inside the lock so a concurrent second call stops at the INITIALIZING check.
            this.state = STATE_INITIALIZING;
        }

        // Firebase Analytics 초기화
        try {
            // Analytics failures are ignored so they cannot block initialisation.
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.APP_OPEN, null);
        } catch (Exception e) {
            // do nothing
        }

        if ( !hasApiKey() ) {
            // State goes back to NONE so init can be retried once the key is available; the error
            // code is 20000.
            this.state = STATE_NONE;
            listener.onError(20000, "not find dranoto_api_key in string resources.");
            return;
        }

        // sdkCore is shared, so each init overwrites the activity, listener and UI mode from any
        // earlier call.
        sdkCore.setActivity(activity);
        sdkCore.setListener(listener);
        sdkCore.setShowUi(showUi);

        // SDK session 초기화
        AppSession.currentSession().reset();

        // requestPermissions is posted to the UI thread, so initInternal returns before it runs
        // and initialisation continues from there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sdkCore.requestPermissions(permissions);
            }
        });
    }

    SdkPreferences getPreferences() {
        return AppSession.preferences();
    }

    private void initCore() {
        sdkCore = new SdkInitializer();
    }

    public interface PangSdkInitializeListener {
        void onCompleted();

        void onError(int code, String message);
    }

    private boolean hasApiKey() {
        // Reads the key from the current session; a null key makes initInternal report error
        // 20000.
        return AppSession.currentSession().getApiKey() != null;
    }

}
