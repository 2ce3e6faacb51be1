/*
 * Shows one web page whose URL arrives in the extra_url intent extra, with JavaScript, DOM
 * storage, and file and content access turned on. JavaScript alerts and confirms are answered
 * through the SDK's dialogs, and the page can call the pgmpsdk_bridge object to close the screen
 * or log data. When the page asks for a file, an image chooser is started and its result comes
 * back through onActivityResult to the pending callback. That callback must always be answered,
 * even with null, so the page is not left waiting. Key events go to the SDK before normal
 * handling.
 */
package com.dranoto.sdk.customer_service;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.util.FileUtils;
import com.dranoto.sdk.util.Logger;

public final class CsWebActivity extends Activity {
    private WebView                                      webView;
    private String url;
    /**
     * Pending array callback from onShowFileChooser; cleared once it has been answered.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Single-Uri callback that onActivityResult answers on releases before Lollipop.
     */
    private ValueCallback<Uri> fileCallbackLegacy;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an intent or a URL there is nothing to load, so the activity closes at once.
        if (getIntent() == null) {
            finish();
            return;
        }

        String url = getIntent().getStringExtra("extra_url");
        if (url == null) {
            finish();
            return;
        }

        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                Logger.debug("CsWebActivity", "onJsAlert: " + message);

                // The alert is confirmed whichever button is pressed; returning true tells the
                // WebView that this client shows the dialog and answers the result.
                DialogHelper.createBuilder()
                            .setMessage(message)
                            .setButtonListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                            .show(CsWebActivity.this);
                return true;
            }

            @Override
            public boolean onJsConfirm (WebView view, String url, final String message, final JsResult result) {
                Logger.debug("CsWebActivity", "onJsConfirm: " + message);

                DialogHelper.createBuilder()
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok)
                            .setNegativeButton(android.R.string.cancel)
                            .setButtonListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button confirms; any other button cancels,
                                    // so the page's confirm() returns false.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        result.confirm();
                                    } else {
                                        result.cancel();
                                    }
                                }
                            })
                            .show(CsWebActivity.this);

                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, final String message, String defaultValue, JsPromptResult result) {
                Logger.debug("CsWebActivity", "onJsPrompt: " + message);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // An earlier unanswered request gets null first, so the page that made it is
                // released before the new callback replaces it.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;

                launchFileChooser();

                // Returning true means this client handles the request and will call the callback
                // later from onActivityResult.
                return true;
            }

            private void launchFileChooser() {
                Intent pickIntent = new Intent(Intent.ACTION_PICK);
                // Asks only for image items and wraps the request in a chooser so the user picks
                // which app to use.
                pickIntent.setType("vnd.android.cursor.dir/image");

                Intent chooser = new Intent(Intent.ACTION_CHOOSER);
                chooser.putExtra(Intent.EXTRA_INTENT, pickIntent);
                startActivityForResult(chooser, FILE_CHOOSER_REQUEST_CODE);
            }
        });
        this.setContentView(webView);

        webView.addJavascriptInterface(new JsBridge(), "pgmpsdk_bridge");
        webView.loadUrl(url);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri parsedResult;
        // A different request code or a cancelled pick answers both pending callbacks with null
        // and clears them, so the page is never left waiting.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || resultCode != Activity.RESULT_OK) {
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            if (fileCallbackLegacy != null) {
                fileCallbackLegacy.onReceiveValue(null);
            }

            fileCallback = null;
            fileCallbackLegacy = null;

            super.onActivityResult( requestCode, resultCode, intent);
            return;
        }

        // On Lollipop and later the array callback gets a one-element array; with no pending
        // callback the result goes to the superclass instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (fileCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            parsedResult = parseResultUri(intent);
            Uri[] result = new Uri[] {parsedResult};
            fileCallback.onReceiveValue(result);
            fileCallback = null;
        } else {
            if (fileCallbackLegacy == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            parsedResult = parseResultUri(intent);
            Logger.debug(getClass().getName(), "openFileChooser : " + parsedResult);
            fileCallbackLegacy.onReceiveValue(parsedResult);
            fileCallbackLegacy = null;
        }
    }

    private Uri parseResultUri(Intent intent) {
        Uri resultUri;
        // With data present, Lollipop and later parse the returned URI as is, while older releases
        // turn it into a file URI through FileUtils.
        if (intent != null && !TextUtils.isEmpty(intent.getDataString())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                resultUri = Uri.parse(intent.getDataString());
            } else {
                resultUri = Uri.parse("file:" + FileUtils.getFilePath(this, intent.getData()));
            }
        } else {
            // With no data, the result falls back to the url field when it is set, and otherwise
            // to null.
            resultUri = url != null ? Uri.parse(url) : null;
        }

        return resultUri;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // The SDK gets each key event first; normal handling runs only when the SDK does not
        // consume it.
        return PangSdk.dispatchKeyEvent(this, keyEvent, false)
            || super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Pairs with onCreate, which reads the same extra_url key.
     */
    static Intent createIntent(Activity activity, String url) {
        return new Intent(activity, CsWebActivity.class).putExtra("extra_url", url);
    }

    /**
     * Lets onActivityResult tell the picker's result apart from other results.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;

    /**
     * Methods marked JavascriptInterface can be called by page scripts through pgmpsdk_bridge, and
     * they run on a WebView thread rather than the UI thread.
     */
    private final class JsBridge {
        @JavascriptInterface
        public void webViewClose(String data) {
            // The data argument is ignored; any call closes the page.
            finish();
        }

        @JavascriptInterface
        public void webViewResponse (String v1, String v2, boolean f) {
            Logger.debug("CsWebActivity", "webViewResponse: " + v1 + ", " + v2 + ", " + f);
        }

        @JavascriptInterface
        public void webViewClipBoard (String text) {
            Logger.debug("CsWebActivity", "webViewClipBoard: " + text);
        }
    }
}
