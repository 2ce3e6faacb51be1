/*
 * Runs the SDK start-up sequence for one activity: permissions, then game information from the
 * server, then terms and notices, then the ready state. requestPermissions starts it; with showUi
 * on it checks permissions first, otherwise it goes straight to fetchGameInformation. A successful
 * fetch stores the server data in the current AppSession, requests an FCM token and sets up
 * Facebook. Terms and notices are shown as fragments whose callbacks resume the chain only on
 * RESULT_OK, and completeInitialization sets PangSdk's state to ready and tells the listener.
 * setActivity must be called before starting, because each step stops once the weakly held
 * activity is gone, and the Naver Glink helpers read the stored game information, so they work
 * only after a successful fetch.
 */
package com.dranoto.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.naver.glink.android.sdk.Glink;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.fragment.BaseFragment;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.notice.NoticeManager;
import com.dranoto.sdk.permission.PermissionManager;
import com.dranoto.sdk.terms.TermsFragment;
import com.dranoto.sdk.util.AppSession;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.view.BackPressController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 판스카이 SDK 초기화를 위한 클래스입니다.
 */
class SdkInitializer extends AppSession implements FullscreenHost {

    private static final String TAG = "PangSdkInitial";

    /**
     * Held weakly so this object does not keep the activity alive; each step checks getActivity()
     * and stops quietly once the activity has been collected.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Receives onCompleted, or onError when showUi is off; it may be null, and then results are
     * simply not reported.
     */
    private PangSdk.PangSdkInitializeListener listener;

    // UI 를 표시할지 여부
    private boolean showUi = true;

    SdkInitializer() {
    }

    void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    void setListener(PangSdk.PangSdkInitializeListener listener) {
        this.listener = listener;
    }

    /**
     * 초기화 중에 UI 를 표시할지 여부를 설정합니다.
     *
     * @param showUi UI 표시여부
     */
    void setShowUi(boolean showUi) {
        // When false, the permission and terms steps are skipped and server errors go to the
        // listener instead of a dialog.
        this.showUi = showUi;
    }

    private void showProgress() {
        // Does nothing if no activity was set or if it has already been collected.
        if (activityRef != null && activityRef.get() != null) {
            BackPressController controller = BackPressController.from(activityRef.get());
            if (controller != null)
                controller.show(0);
        }
    }

    private void hideProgress() {
        // Reached only from completeInitialization, after that method has confirmed the activity
        // is still present, so activityRef is set here.
        BackPressController controller = BackPressController.from(activityRef.get());
        if (controller != null)
            controller.hide();
    }

    private Activity getActivity() {
        return activityRef == null? null : activityRef.get();
    }

    private void onAllPermissionsGranted() {

        Logger.d(TAG, "# All permissions are granted");

        fetchGameInformation();
    }

    private void onTermsAccepted() {

        if (getActivity() == null)
            return;

        Logger.d(TAG, "# Accepted terms.");
        // showNoticesIfNeeded returns true when a notice dialog now owns the flow, which then
        // completes on OK, or when the activity is gone; only false completes here.
        if (!showNoticesIfNeeded()) {
            completeInitialization();
        }
    }

    private void completeInitialization() {

        if (getActivity() == null)
            return;

        Logger.d(TAG, "# DranoTo SDK initialized");
        // The ready state is set before the progress is hidden and the listener is notified, so
        // listener code already sees it.
        PangSdk.getInstance().state = PangSdk.STATE_READY;
        hideProgress();

        if (listener != null)
            listener.onCompleted();
    }

    void startNaverGlink(Context context) {
        initNaverGlink(context);
    }

    void stopNaverGlink(Context context) {
        // Any failure while stopping either the Glink home or the widget is swallowed.
        try {
            Glink.stop(context);
            Glink.stopWidget(context);
        } catch (Exception e) { }
    }

    private void initNaverGlink(final Context context) {
        // Reads the game information stored by fetchGameInformation, so this must run after a
        // successful fetch.
        GetGameInformation.Data.NaverAuthValueObject naverAuth =
                AppSession.currentSession().getGameInformation().getNaverAuth();
        if(naverAuth != null) {
            // Glink starts only with a non-zero service id and a non-empty client id and secret;
            // otherwise nothing happens.
            if(naverAuth.getServiceId() != 0
                    && !TextUtils.isEmpty(naverAuth.getClientId())
                    && !TextUtils.isEmpty(naverAuth.getClientSecret())) {
                try {
                    // Registered before init so that when the Glink home stops, the widget is
                    // started in its place.
                    Glink.setOnSdkStoppedListener(new Glink.OnSdkStoppedListener() {
                        @Override
                        public void onSdkStopped() {
                            // Glink SDK 종료 시 Widget 서비스로 변경.
                            Glink.startWidget(context);
                        }
                    });
                    Glink.init(context, naverAuth.getClientId()
                            , naverAuth.getClientSecret(), naverAuth.getServiceId());

                    // Glink 홈 시작.
                    Glink.startHome(context);
                } catch (NoClassDefFoundError error) {
                    // NoClassDefFoundError is caught so that the app keeps running when the Glink
                    // classes are absent at runtime; Glink is then skipped.
                    error.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the manifest's requested permissions in the android.permission namespace, or null if
     * the package lookup fails or nothing matches; for example, CAMERA plus a custom app
     * permission yields only android.permission.CAMERA.
     */
    private String[] getRequestedPermissions(Context context) {
        String[] requestedPermissions;
        try {
            PackageInfo pkgInfo =
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(), PackageManager.GET_PERMISSIONS);
            requestedPermissions = pkgInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        List<String> permissions = new ArrayList<>();
        for (String permission : requestedPermissions) {
            if (permission.startsWith("android.permission"))
                permissions.add(permission);
        }
        if (permissions.size() == 0)
            return null;
        return permissions.toArray(new String[0]);
    }

    void requestPermissions(String... permissions) {
        // With the UI off, the permission step is skipped entirely.
        if (showUi) checkPermissions(permissions);
        else fetchGameInformation();
        // Progress is shown after the permission check or the fetch has been started;
        // completeInitialization hides it.
        showProgress();
    }

    void checkPermissions(String... permissions) {
        if (getActivity() == null)
            return;
        // An empty array, which is what a call with no varargs produces, means the manifest is
        // used instead; an explicit null skips the lookup and counts as all granted.
        if (permissions != null && permissions.length == 0) {
            permissions = getRequestedPermissions(getActivity());
        }
        if (permissions == null || permissions.length == 0) {
            onAllPermissionsGranted();
            return;
        }
        // Only RESULT_OK continues to fetchGameInformation; other result codes do nothing here.
        PermissionManager.getInstance().requestPermissions(
                getActivity(), new BaseFragment.DialogResultCallback() {
                    @Override
                    public void onResult(int resultCode, Bundle data) {
                        if (resultCode == Activity.RESULT_OK)
                            onAllPermissionsGranted();
                    }
                }, permissions);
    }

    void fetchGameInformation() {
        if (getActivity() == null)
            return;
        new GetGameInformation().send(new Request.OnRequestListener<GetGameInformation>() {

            @Override
            public void onResponse(GetGameInformation response) {
                // On success the data is stored in the session before anything reads it, and FCM,
                // Facebook and NoticeManager are all set up before terms or notices are shown.
                if (response.isSuccess()) {
                    GetGameInformation.Data data = response.getData();
                    AppSession.currentSession().setGameInformation(data);

                    requestFcmToken();
                    initFacebook();

                    // The pending and exit notices are handed to NoticeManager here so that
                    // showNoticesIfNeeded can find them later.
                    NoticeManager.getInstance().setPendingNotice(data.getPendingNotice());
                    NoticeManager.getInstance().setExitNotice(data.getExitNotice());

                    if (showUi) {
                        String termsUrl = data.getTermsUrl();
                        String privacyUrl = data.getPrivacyUrl();
                        // showTermsIfNeeded returns true when it has opened the terms screen,
                        // whose OK result calls onTermsAccepted; false means the terms are already
                        // accepted, so the flow continues directly.
                        if (!showTermsIfNeeded(getActivity(), termsUrl, privacyUrl))
                            onTermsAccepted();
                    } else {
                        // Without the UI the terms step is skipped, but notices are still shown if
                        // any exist.
                        if (!showNoticesIfNeeded()) {
                            completeInitialization();
                        }
                    }
                } else {
                    Logger.e(TAG, "Server Error Code: " + response.getErrorCode() + " / Message: " + response.getErrorMessage());
                    // A server-side error shows a network error dialog when the UI is on;
                    // otherwise it reports the code and message to the listener.
                    if (showUi)
                        DialogHelper.showNetworkError(getActivity());
                    else if (listener != null)
                        listener.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }

            @Override
            public void onFailure(GetGameInformation response) {
                Logger.e(TAG, "Network Error Code: " + response.getErrorCode() + " / Message: " + response.getErrorMessage());
                // A transport failure uses the finishing variant of the dialog when the UI is on.
                if (showUi)
                    DialogHelper.showNetworkErrorFinish(getActivity());
                else if (listener != null)
                    listener.onError(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    private void initFacebook() {
        // If Facebook is already initialized, this only logs.
        if (!FacebookSdk.isInitialized()) {
            if (getActivity() == null)
                return;

            String facebookAppId
                    = getActivity().getString(R.string.facebook_app_id);
            // An empty facebook_app_id string resource leaves Facebook uninitialized and logs a
            // warning.
            if (TextUtils.isEmpty(facebookAppId)) {
                Logger.w(TAG, "initFacebook: fail. facebook_app_id is empty!");
            } else {
                FacebookSdk.setApplicationId(facebookAppId);
                FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
            }
        } else {
            Logger.d("Facebook", "# init success");
        }
    }

    private boolean showTermsIfNeeded(Activity activity, String termsUrl, String privacyUrl) {
        String accepted = preferences().getTermsUrl();
        String acceptedPrivacy = preferences().getPrivacyUrl();
        // Terms are shown if they were never accepted or if either URL differs from the one stored
        // at acceptance; for example, a stored terms URL A with server URL B reopens the terms.
        if (!preferences().isAccepted()
                || !termsUrl.equals(accepted) || !privacyUrl.equals(acceptedPrivacy)) {
            TermsFragment.show(activity, termsUrl, privacyUrl
                    , new BaseFragment.DialogResultCallback() {
                        @Override
                        public void onResult(int resultCode, Bundle data) {
                            if (resultCode == Activity.RESULT_OK) {
                                onTermsAccepted();
                            }
                        }
                    });
            return true;
        }
        return false;
    }

    private boolean showNoticesIfNeeded() {

        // Returns true when there is no activity, so callers do not complete initialization.
        if (getActivity() == null)
            return true;

        if (NoticeManager.getInstance().hasNotice()) {
            Logger.d(TAG, "# show notices");
            // The value returned by NoticeManager.show decides whether the caller completes at
            // once; an OK result from the notice dialog completes it here.
            return NoticeManager.getInstance().show(getActivity(), new BaseFragment.DialogResultCallback() {

                @Override
                public void onResult(int resultCode, Bundle data) {
                    if (resultCode == Activity.RESULT_OK) {
                        completeInitialization();
                    }
                }
            });
        }
        return false;
    }

    private boolean requestFcmToken() {
        // The token arrives through the callback and is stored in the session; the method returns
        // true without waiting for it.
        PangSdk.getInstance().requestFcmToken(new PangSdk.OnFcmTokenReceiver() {

            @Override
            public void onReceived(String fcmToken) {
                Logger.d(TAG, "Received fcm token");
                Logger.v(TAG, "Received fcm token:\n" + fcmToken);
                AppSession.currentSession().setFcmToken(fcmToken);
            }
        });
        return true;
    }
}
