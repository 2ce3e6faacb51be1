/*
 * Runs the app as a build whose meta-data names the google platform and checks the Adjust state
 * that follows. It checks the app token, production environment and secret set at application
 * start, and the appstart event sent with its google-column token when MainActivity is set up. It
 * also checks that the resumed flag follows the activity's pause and resume.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * MainApplication configures Adjust from the meta-data, AdjustHelper reports with the tokens of
 * the chosen store's column of AdjustData.xls, and activity resume/pause reach Adjust. The manifest
 * chooses onestore (the other tests see o_ tokens); here the build is a Google one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AdjustReportTest.GoogleBuild.class)
public class AdjustReportTest {

    /** The app with PlatformType "google" in its meta-data. */
    public static class GoogleBuild extends MainApplication {
        @Override
        public void onCreate() {
            // The meta-data must change before super.onCreate, because the application reads
            // PlatformType while it configures Adjust there.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName())
                    .applicationInfo.metaData.putString("PlatformType", "google");
            super.onCreate();
        }
    }

    @Test
    public void reportsGoWithTheGoogleTokens() {
        AdjustConfig config = Adjust.getConfig();
        assertEquals("abc123def456", config.getAppToken());
        assertEquals(AdjustConfig.ENVIRONMENT_PRODUCTION, config.getEnvironment());
        // Comparing through Arrays.toString checks both the order and every element of the secret.
        assertEquals("[1, 1234567890, 2345678901, 3456789012, 4567890123]", Arrays.toString(config.getAppSecret()));

        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        // Index 0 must be appstart, so no other event may be tracked before it during setup.
        assertEquals("g_appstart", Adjust.getTrackedEvents().get(0).getEventToken());
        assertTrue(Adjust.isResumed());
        game.pause();
        assertFalse(Adjust.isResumed());
        game.resume();
        assertTrue(Adjust.isResumed());
    }
}
