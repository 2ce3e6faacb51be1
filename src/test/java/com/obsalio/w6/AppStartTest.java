/*
 * Drives the first launch through PermissionActivity. Once the SDK init shows the terms screen,
 * both agreement boxes are ticked and Confirm is pressed. The launcher must then start
 * MainActivity and finish itself.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dranoto.sdk.R;
import com.dranoto.sdk.terms.TermsFragment;

import org.junit.Test;

/** The launcher goes through the SDK init to the terms screen, then to MainActivity. */
public class AppStartTest extends Host {
    @Test
    public void firstStartShowsTermsThenOpensTheGame() {
        PermissionActivity launcher = launch();
        TermsFragment terms = await(launcher, TermsFragment.class);
        System.out.println("Launcher " + launcher.getLocalClassName() + " shows the terms screen: "
                + texts(terms.getView()));

        // Confirm starts disabled; the two clicks below tick both boxes before it is pressed.
        assertFalse(terms.getView().findViewById(R.id.btnConfirm).isEnabled());
        terms.getView().findViewById(R.id.checkTerms).performClick();
        terms.getView().findViewById(R.id.checkPrivacy).performClick();
        click(terms, R.id.btnConfirm);

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The launcher must finish as well, so back from the game does not return to the terms
        // screen.
        assertTrue(launcher.isFinishing());
        System.out.println("After Confirm: " + next.getComponent().getShortClassName() + " opens, launcher finished");
    }
}
