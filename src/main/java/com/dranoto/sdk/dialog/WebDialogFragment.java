/*
 * Extends MessageDialogFragment so that its content is a WebView. The WebView is either created in
 * code and passed up as the custom view, or found in the dialog_web layout. When the view is
 * built, the stored URL is loaded and page-finished and error events go to one
 * OnWebDialogListener. That listener is also registered as the parent's show and dismiss listener.
 * Unlike the parent's random UUID, the tag is the class name, so every instance shares it.
 */
package com.dranoto.sdk.dialog;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.dranoto.sdk.R;

public class WebDialogFragment extends MessageDialogFragment {
    private boolean inlineWebView, transparentBackground;
    private String url;
    private WebView webView;
    private OnWebDialogListener webDialogListener;

    @Override
    protected String getFragmentTag() {
        return this.getClass().getName();
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View rootView;
        if (inlineWebView) {
            // The custom view is set before calling super, so the parent adds it to the frame and,
            // when cancelable, makes it consume touches.
            webView = new WebView(getHostContext());
            setCustomView(webView);
            rootView = super.onCreateContentView(inflater, container, savedInstanceState);
        } else {
            // The layout must contain a WebView with id webView, because webView is used without a
            // null check below.
            setLayoutResId(R.layout.dialog_web);
            rootView = super.onCreateContentView(inflater, container, savedInstanceState);
            webView = rootView.findViewById(R.id.webView);
        }
        // The transparency setting affects only the root frame. The WebView background is made
        // transparent in every case.
        if (transparentBackground && rootView != null) {
            rootView.setBackgroundColor(Color.TRANSPARENT);
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (webDialogListener != null) {
                    webDialogListener.onPageFinished(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // From API 23 the callback below reports, and its super forwards here as well.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    notifyError(failingUrl, errorCode, description);
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The URL reported here is the WebView's current page from view.getUrl(), not the
                // failing request's URL.
                notifyError(view.getUrl(), error.getErrorCode(), (String) error.getDescription());
            }
        });
        // The client is set before loading, so the first page's finished and error callbacks reach
        // the listener.
        if (this.url != null) {
            webView.loadUrl(this.url);
        }
        // The listener receives the WebView after the client is set and loading has started.
        // Setting its own WebViewClient would replace the one above and cut off these callbacks.
        final OnWebDialogListener listener = this.webDialogListener;
        if (listener != null) {
            listener.onCreateWebView(webView);
        }
        return rootView;
    }

    private void notifyError(String url, int errorCode, String description) {
        // Loading stops on every reported error, before the listener is told.
        webView.stopLoading();
        if (webDialogListener != null) {
            webDialogListener.onReceivedError(url, errorCode, description);
        }
    }

    public WebDialogFragment setListener(OnWebDialogListener webDialogListener) {
        this.webDialogListener = webDialogListener;
        // Registering the same object with the parent lets onResume and onDestroyView deliver
        // onShow and onDismiss to it.
        super.setOnShowListener(webDialogListener);
        super.setOnDismissListener(webDialogListener);
        return this;
    }

    public WebDialogFragment setInlineWebView(boolean inlineWebView) {
        this.inlineWebView = inlineWebView;
        return this;
    }

    public WebDialogFragment setOpaque(boolean opaqueBackground) {
        // The flag is stored inverted: setOpaque(true) gives transparentBackground false.
        this.transparentBackground = !opaqueBackground;
        return this;
    }

    public WebDialogFragment setUrl(String url) {
        this.url = url;
        // If the view is already built, the new URL loads at once. Any exception is printed and
        // swallowed, and the URL stays stored.
        if (webView != null) {
            try {
                webView.loadUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }
}
