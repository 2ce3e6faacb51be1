/*
 * Base callback for web dialogs: it receives the created WebView, page-finished and load-error
 * events. onShow and onDismiss are empty defaults, so subclasses override only what they need, and
 * @Keep stops code shrinking from stripping or renaming it.
 */
package com.dranoto.sdk.dialog;

import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.annotation.Keep;

@Keep
public abstract class OnWebDialogListener implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    @Override
    public void onShow(DialogInterface dialog) {

    }

    public abstract void onCreateWebView(WebView view);

    public abstract void onPageFinished(String url);

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    public abstract void onReceivedError(String url, int errorCode, String description);
}
