/*
 * Exposes static entry points for the SDK's dialogs. The preset dialogs forward to DialogHelper.
 * The message dialogs chain MessageDialogFragment setters directly, and the web dialog configures
 * a WebDialogFragment obtained from FragmentHelper. Each call builds and shows in one step and
 * returns nothing, so results arrive only through the listeners passed in.
 */
package com.dranoto.sdk.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.dranoto.sdk.fragment.FragmentHelper;

public class PangSdkDialog {
    public static void showNetworkErrorDialog(@NonNull Activity activity, DialogInterface.OnClickListener listener) {
        DialogHelper.showNetworkError(activity, listener);
    }

    public static void showNetworkErrorFinishDialog(@NonNull Activity activity) {
        DialogHelper.showNetworkErrorFinish(activity);
    }

    public static void showGameFinishDialog(@NonNull Activity activity, DialogInterface.OnClickListener listener) {
        DialogHelper.showGameFinish(activity, listener);
    }

    /**
     * An id of 0 leaves that text unset: the title or message is skipped and the button is not
     * given a label. If both button ids are 0, the default OK positive button is added.
     */
    public static void showMessageDialog(@NonNull Activity activity, @StringRes int titleResId, @StringRes int msgResId, @StringRes int positiveButtonResId, @StringRes int negativeButtonResId, DialogInterface.OnClickListener listener) {
        DialogHelper.createBuilder().
                setTitle(titleResId).
                setMessage(msgResId).
                setPositiveButton(positiveButtonResId).
                setNegativeButton(negativeButtonResId).
                setButtonListener(listener).
                show(activity);
    }

    /**
     * A null String works like an id of 0, because each String setter also clears the matching
     * resource id.
     */
    public static void showMessageDialog(@NonNull Activity activity, String title, String msg, String positiveButtonText, String negativeButtonText, DialogInterface.OnClickListener listener) {
        DialogHelper.createBuilder().
                setTitle(title).
                setMessage(msg).
                setPositiveButton(positiveButtonText).
                setNegativeButton(negativeButtonText).
                setButtonListener(listener).
                show(activity);
    }

    public static void showWebDialog(@NonNull Activity activity, String url, OnWebDialogListener webDialogListener) {
        // By default the web dialog is not cancelable by outside touch and keeps an opaque
        // background.
        showWebDialog(activity, false, true, url, webDialogListener);
    }

    public static void showWebDialog(@NonNull Activity activity, boolean cancelable, boolean opaqueBackground, String url, OnWebDialogListener webDialogListener) {
        // setInlineWebView(true) makes the fragment create its WebView in code rather than inflate
        // dialog_web. While no WebView exists yet, setUrl only stores the URL and
        // onCreateContentView loads it.
        FragmentHelper.create(activity, WebDialogFragment.class).
                setUrl(url).
                setOpaque(opaqueBackground).
                setInlineWebView(true).
                setListener(webDialogListener).
                setCancelable(cancelable).
                show(activity);
    }
}
