package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dranoto.sdk.R;
import com.dranoto.sdk.terms.TermsFragment;
import com.dranoto.stub.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job A1: the launcher goes through the SDK init to the terms screen, then to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        Host.grantAll();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstStartShowsTermsThenOpensTheGame() {
        PermissionActivity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        Host.waitFor(() -> Host.shown(launcher, TermsFragment.class) != null);
        TermsFragment terms = Host.shown(launcher, TermsFragment.class);
        System.out.println("Launcher " + launcher.getLocalClassName() + " shows the terms screen: "
                + Host.texts(terms.getView()));

        assertFalse(terms.getView().findViewById(R.id.btnConfirm).isEnabled());
        terms.getView().findViewById(R.id.checkTerms).performClick();
        terms.getView().findViewById(R.id.checkPrivacy).performClick();
        Host.click(terms, R.id.btnConfirm);

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        System.out.println("After Confirm: " + next.getComponent().getShortClassName() + " opens, launcher finished");
    }
}
