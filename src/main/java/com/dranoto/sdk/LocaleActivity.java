/*
 * Base activity that starts in the SDK's chosen language and takes over the launching activity's
 * fullscreen state. attachBaseContext wraps the base context with PangSdk's locale before onCreate
 * runs. onCreate then reads the two extras written by buildFullscreenIntent, and reapplies the
 * saved system UI flags whenever the status bar returns or window focus changes. Subclasses reach
 * the current session and preferences through the nested accessor class.
 */
package com.dranoto.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.dranoto.sdk.util.AppSession;
import com.dranoto.sdk.util.SdkPreferences;

import java.util.Locale;

public class LocaleActivity extends Activity implements FullscreenHost {

    /**
     * System UI flags copied from the launching activity; it stays 0 when the intent has no
     * "_ui_visibility" extra, so onWindowFocusChanged then sets no flags.
     */
    private int uiVisibility;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getWindow().getDecorView().setFocusable(false);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without a launch intent there is nothing to configure, so the activity closes and skips
        // the setup below.
        if ( intent == null ) {
            finish();
            return;
        }

        if ( intent.hasExtra("_flag_fullscreen") ) {
            // The mask is FLAG_FULLSCREEN, so the extra only switches that one flag: a value equal
            // to FLAG_FULLSCREEN sets it, and 0 clears it.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    intent.getIntExtra("_flag_fullscreen", 0));
        }

        if ( intent.hasExtra("_ui_visibility") ) {
            uiVisibility = intent.getIntExtra("_ui_visibility", 0);
            getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // The saved flags are put back only when the fullscreen bit has been dropped,
                    // e.g. when the user pulls the status bar down; other changes are left alone.
                    if( (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ) {
                        decorView.setSystemUiVisibility(uiVisibility);
                    }
                }
            });
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale must be applied here, before any resources load, so every string and layout
        // the activity inflates uses the SDK language.
        super.attachBaseContext(applyLocale(base));
    }

    private Context applyLocale(Context context) {
        // PangSdk.getInstance() creates the singleton on first use and fails if PangApplication
        // has no Application yet.
        final Locale locale = PangSdk.getInstance().getLocale();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 a new configuration context is returned; on older versions the shared
            // Resources are updated in place and the same context is returned.
            return createLocalizedContext(context, locale);
        } else {
            return updateLocaleLegacy(context, locale);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Context createLocalizedContext(Context context, Locale locale) {
        final Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private Context updateLocaleLegacy(Context context, Locale locale) {
        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    protected AppSession.SdkSession getSdkSettings() {
        return SdkAccessor.getSession();
    }

    protected SdkPreferences getPreferences() {
        return SdkAccessor.getPreferences();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Dialogs and system windows can reset these flags, so they are reapplied on every focus
        // change, whether focus is gained or lost.
        getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
        getWindow().getDecorView().setFocusable(false);
    }

    /**
     * Records the caller's fullscreen bit and system UI flags as extras; the returned Intent has
     * no component, so the target class must be set on it before it is started.
     */
    protected static Intent buildFullscreenIntent(Activity activity) {
        int flagFullscreen = activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
        int uiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        return new Intent().putExtra("_flag_fullscreen", flagFullscreen)
                .putExtra("_ui_visibility", uiVisibility);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disables the transition animation when this activity is paused.
        overridePendingTransition(0, 0);
    }

    /**
     * Subclass of AppSession through which the activity reaches the current session and the SDK
     * preferences.
     */
    private static final class SdkAccessor extends AppSession {
        private static AppSession.SdkSession getSession() {
            return AppSession.currentSession();
        }

        private static SdkPreferences getPreferences() {
            return AppSession.preferences();
        }
    }
}
