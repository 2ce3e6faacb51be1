/*
 * Lays a full-screen, touch-absorbing overlay with a centred spinner over an activity's content
 * view and lets the activity's back handling ask it first. create attaches at most one overlay per
 * content view, and from finds it again among the content's children. show and hide toggle it, and
 * hide also drops a delayed show still pending. onBackPressed consumes back while the overlay is
 * visible and finishes the activity if setFinishable(true) was called.
 */
package com.dranoto.sdk.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Loading overlay over an activity's content. While shown it takes touches and the back key;
 * back then finishes the activity only when it was made finishable.
 */
public class BackPressController extends FrameLayout {
    private final Activity activity;
    private boolean finishable;
    /**
     * show and hide share this one instance, so removeCallbacks can cancel a pending delayed show.
     * bringToFront runs on every show, so views added to the content later do not cover the
     * overlay.
     */
    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.VISIBLE);
            bringToFront();
        }
    };

    private BackPressController(Activity activity) {
        super(activity);
        this.activity = activity;
        addView(new ProgressBar(activity), new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // A clickable view consumes touches, so the views beneath get none while the overlay is
        // visible.
        setClickable(true);
        setVisibility(View.GONE);
    }

    /**
     * @return the overlay already attached to the activity's content, or null.
     */
    public static BackPressController from(Activity activity) {
        ViewGroup content = activity == null ? null : activity.findViewById(android.R.id.content);
        if (content == null) {
            return null;
        }
        // Only direct children of the content view are checked; an overlay nested deeper is not
        // found.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof BackPressController) {
                return (BackPressController) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * @return the attached overlay, attaching a hidden one first if there is none; null when the
     * activity has no content view.
     */
    public static BackPressController create(Activity activity) {
        BackPressController controller = from(activity);
        // Returning the existing overlay makes repeated create calls leave a single overlay rather
        // than stacking new ones.
        if (controller != null || activity == null) {
            return controller;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return null;
        }
        controller = new BackPressController(activity);
        content.addView(controller, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return controller;
    }

    public void show() {
        show(0);
    }

    /**
     * @param delayMillis the overlay appears after this many milliseconds (0: at once) unless
     *                    hide() comes first.
     */
    public void show(int delayMillis) {
        // Cancelling first means only the latest request counts: show(500) followed by show(0)
        // shows at once and drops the earlier delayed run.
        removeCallbacks(showRunnable);
        if (delayMillis <= 0) {
            showRunnable.run();
        } else {
            postDelayed(showRunnable, delayMillis);
        }
    }

    public void hide() {
        removeCallbacks(showRunnable);
        setVisibility(View.GONE);
    }

    public void setFinishable(boolean finishable) {
        this.finishable = finishable;
    }

    /**
     * @return true when the overlay is shown and so took the back key.
     */
    public boolean onBackPressed() {
        // While hidden, back is left to the caller; a delayed show still pending does not count as
        // visible.
        if (getVisibility() != View.VISIBLE) {
            return false;
        }
        if (finishable) {
            activity.finish();
        }
        return true;
    }
}
