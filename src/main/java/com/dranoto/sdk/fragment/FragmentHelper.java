/*
 * Static helpers that make SDK screens and send the back key to whatever sits on top of the
 * activity content. findTop walks the content's children from the top down and picks the first
 * visible BackPressController or live BaseFragment container. onBackPressed and dispatchKeyEvent
 * then act on that view.
 */
package com.dranoto.sdk.fragment;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dranoto.sdk.view.BackPressController;

/**
 * Creates SDK screens and routes the back key to the one on top.
 */
public class FragmentHelper {
    /**
     * @return a new fragment of that class (not shown yet).
     */
    public static <T extends BaseFragment> T create(Activity activity, Class<T> fragmentClass) {
        try {
            // The class needs a no-argument constructor that reflection can reach; any failure
            // comes back as IllegalArgumentException.
            return fragmentClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + fragmentClass.getName(), e);
        }
    }

    /**
     * Back key release goes to onBackPressed. While an SDK screen is up, the other back key
     * events return defaultAction; with no SDK screen nothing is consumed.
     *
     * @return true when the event was consumed.
     */
    public static boolean dispatchKeyEvent(Activity activity, KeyEvent event, boolean defaultAction) {
        // With no SDK screen up, the event goes on to the game untouched.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK || findTop(activity) == null) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            return onBackPressed(activity);
        }
        // Back key down and repeat events only return defaultAction, so the press is acted on
        // once, on release.
        return defaultAction;
    }

    /**
     * Back goes to the top SDK screen: a shown loading overlay takes it, a screen whose
     * onBackPressed returns false is closed.
     *
     * @return true when an SDK screen took it.
     */
    public static boolean onBackPressed(Activity activity) {
        View top = findTop(activity);
        if (top instanceof BackPressController) {
            return ((BackPressController) top).onBackPressed();
        }
        if (top == null) {
            return false;
        }
        BaseFragment fragment = (BaseFragment) top.getTag();
        if (!fragment.onBackPressed()) {
            fragment.closeFragment();
        }
        return true;
    }

    /**
     * @return the topmost shown loading overlay or BaseFragment container over the content, or null.
     */
    private static View findTop(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return null;
        }
        // Pending adds and removes are run first, so a screen shown or closed just before is seen
        // in its current state.
        activity.getFragmentManager().executePendingTransactions();
        // The last child is drawn on top, so the scan runs backwards; a hidden overlay is passed
        // over and the scan goes on below it.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View child = content.getChildAt(i);
            if (child instanceof BackPressController) {
                if (child.getVisibility() == View.VISIBLE) {
                    return child;
                }
            } else if (child.getTag() instanceof BaseFragment) {
                BaseFragment fragment = (BaseFragment) child.getTag();
                // A container whose fragment is being removed is skipped, so back reaches the
                // screen under a closing one.
                if (fragment.isAdded() && !fragment.isRemoving()) {
                    return child;
                }
            }
        }
        return null;
    }
}
