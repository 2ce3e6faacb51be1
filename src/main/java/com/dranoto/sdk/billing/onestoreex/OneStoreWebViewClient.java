/*
 * Routes the links of the WebView that shows the OneStore payment page. http and https addresses
 * load in the view, while any other scheme becomes an Intent that the activity starts, so card and
 * wallet apps open outside the page.
 */
package com.dranoto.sdk.billing.onestoreex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranoto.sdk.util.Logger;

import java.net.URISyntaxException;

/**
 * The OneStore payment page's client: http(s) pages stay in the view; any other scheme (intent:,
 * market:, a card app's own) starts the activity it names.
 */
public class OneStoreWebViewClient extends WebViewClient {
    private static final String TAG = "OneStoreWebViewClient";

    private final Activity activity;

    public OneStoreWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            Intent intent;
            if ("intent".equalsIgnoreCase(scheme)) {
                // An intent: URL carries a whole Intent, which parseUri rebuilds; any other scheme
                // becomes a plain VIEW of the address.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            activity.startActivity(intent);
        } catch (URISyntaxException e) {
            Logger.error(TAG, "bad intent url: " + url);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "no activity for: " + url);
        }
        // Every link that is not a web link is kept out of the view, even when no activity could
        // start it; that failure is only logged.
        return true;
    }
}
