/*
 * Base of the SDK's full-screen screens, built on platform fragments. show adds the fragment into
 * the activity's android.R.id.content, and onCreateView wraps the subclass's content in a
 * FrameLayout tagged with the fragment so that FragmentHelper can find it for the back key.
 * Results go to an optional callback through finishWithResult, which then removes the screen. The
 * themed host context lives only while the fragment is attached.
 */
package com.dranoto.sdk.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.dranoto.sdk.theme.ThemeProvider;
import com.dranoto.sdk.util.AppSession;
import com.dranoto.sdk.util.SdkPreferences;

/**
 * An SDK screen: a full-screen container added over the activity content that takes every touch,
 * so nothing reaches the game below. The content comes from onCreateContentView, inflated in the
 * SDK's default theme.
 */
public abstract class BaseFragment extends Fragment implements View.OnTouchListener {
    /**
     * Created lazily by getHostContext and dropped in onDetach, since it wraps the activity it was
     * made from.
     */
    private Context hostContext;
    private DialogResultCallback resultCallback;

    public interface DialogResultCallback {
        void onResult(int resultCode, Bundle data);
    }

    @Nullable
    public abstract View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState);

    /**
     * No container is added when there is no content.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getHostContext());
        // root is passed only as the parent for layout params; the content is added just below, so
        // the subclass must return it unattached or addView would throw.
        View content = onCreateContentView(getInflater(), root, savedInstanceState);
        if (content == null) {
            return null;
        }
        root.addView(content);
        root.setOnTouchListener(this);
        // FragmentHelper finds the screens over the content by this tag.
        root.setTag(this);
        return root;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Consumes every touch on the container, including touches outside the content, so views
        // beneath the screen never receive them.
        return true;
    }

    /**
     * The activity wrapped in the default theme, so the theme attributes resolve.
     */
    public Context getHostContext() {
        if (hostContext == null) {
            // Wrapping the activity applies the SDK theme to the inflated views only and leaves
            // the activity's own theme as it was.
            hostContext = new ContextThemeWrapper(getActivity(), ThemeProvider.getDefaultTheme());
        }
        return hostContext;
    }

    protected LayoutInflater getInflater() {
        return LayoutInflater.from(getHostContext());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostContext = null;
    }

    protected String getFragmentTag() {
        // The class name, so screens of one class share a tag in the fragment manager.
        return getClass().getName();
    }

    public void show(Activity activity) {
        show(activity, null);
    }

    public void show(Activity activity, Bundle args) {
        if (args != null) {
            setArguments(args);
        }
        // Added as the last child of the activity content, above the views already there; this is
        // the container FragmentHelper scans.
        commitTransaction(activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, this, getFragmentTag()));
    }

    protected void commitTransaction(FragmentTransaction transaction) {
        // Allowing state loss lets a screen open or close after the activity has saved its state
        // without throwing, but such a change may not survive the activity being recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Removes this screen; does nothing when it is not added or already on its way out.
     */
    public void closeFragment() {
        FragmentManager manager = getFragmentManager();
        // Once removal has started, a repeated close does nothing.
        if (manager == null || !isAdded() || isRemoving()) {
            return;
        }
        commitTransaction(manager.beginTransaction().remove(this));
    }

    /**
     * @return true when the back key was handled here; false lets FragmentHelper close the screen.
     */
    public boolean onBackPressed() {
        return false;
    }

    public BaseFragment setResultCallback(DialogResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        return this;
    }

    public DialogResultCallback getResultCallback() {
        return resultCallback;
    }

    /**
     * Reports the result to the callback, if any, then closes.
     */
    public void finishWithResult(int resultCode) {
        if (resultCallback != null) {
            // The data bundle is always null, and the callback runs while the screen is still
            // added, before its removal is committed.
            resultCallback.onResult(resultCode, null);
        }
        closeFragment();
    }

    protected AppSession.SdkSession getSession() {
        return AppSession.currentSession();
    }

    protected SdkPreferences getPreferences() {
        return AppSession.preferences();
    }
}
