/*
 * Runs a OneStore purchase inside a WebView. onCreate reads the product, payload and channel
 * extras, builds the order JSON and asks the server for a billing token through BillingPayload.
 * When the token arrives, loadPaymentUrl shows the WebView and loads the payment page with the
 * installer, SIM operator, advertising id and token in its query, unless the launching URI is a
 * dranoto_sdk deep link. The page reports its outcome through the IamPort bridge, which hands the
 * result to the shared OneStorePurchaseManager and closes the activity; error paths use
 * reportError, which does the same.
 */
package com.dranoto.sdk.billing.onestoreex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.BillingStoreBase;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.dialog.PangSdkDialog;
import com.dranoto.sdk.network.Constants;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.BillingPayload;
import com.dranoto.sdk.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneStore 결제 웹페이지를 WebView로 띄우는 Activity.
 */
public final class OneStoreExActivity extends BillingStoreBase {

  private static final String TAG = "OneStoreExActivity";

  /**
   * Cached on first use by getPurchaseManager; the cast requires the process-wide PurchaseManager
   * instance to be a OneStorePurchaseManager, otherwise it throws ClassCastException.
   */
  private OneStorePurchaseManager purchaseManager;

  private OneStorePurchaseManager getPurchaseManager() {
    if (purchaseManager == null) {
      purchaseManager = (OneStorePurchaseManager) PurchaseManager.getInstance();
    }
    return purchaseManager;
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if (intent == null) {
      finish();
      return;
    }
    // The three extras are set by createIntent; if any one is missing, the flow ends with error
    // code 2 before any network call.
    String productId = getIntent().getStringExtra("extra_product_id");
    String developerPayload = getIntent().getStringExtra("extra_payload");
    String userId = getIntent().getStringExtra("extra_channel");
    if (productId == null || developerPayload == null || userId == null) {
      reportErrorCode(2);
      return;
    }
    JSONObject payload;
    try {
      payload = toOrderJson(developerPayload, userId);
    } catch (JSONException e) {
      e.printStackTrace();
      reportErrorCode(3);
      return;
    }

    // The WebView is built here but only becomes the content view in loadPaymentUrl, so nothing is
    // shown until the server returns a billing token.
    webView = new WebView(this);
    webView.setWebViewClient(new OneStoreWebViewClient(this));
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // JavaScript alert() calls are shown as an SDK dialog; confirming the JsResult on click
        // unblocks the page script, and returning true tells WebView not to show its own alert.
        PangSdkDialog.showMessageDialog(OneStoreExActivity.this, null, message,
          null, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              result.confirm();
            }
          }
        );
        return true;
      }
    });
    WebSettings settings = webView.getSettings();
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setJavaScriptEnabled(true);
    // Exposes JsBridge to page scripts under the name IamPort, so the page reports its result by
    // calling IamPort.onResult(success, signedData).
    webView.addJavascriptInterface(new JsBridge(), "IamPort");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptCookie(true);
      cookieManager.setAcceptThirdPartyCookies(webView, true);
    }

    new BillingPayload("onestore",
      productId,
      payload).send(new Request.OnRequestListener<BillingPayload>() {
      @Override
      public void onResponse(BillingPayload request) {
        // A server-side error becomes code 1001 with the server's code and message joined by a
        // colon; a request that fails outright becomes 1002.
        if (request.isSuccess()) {
          loadPaymentUrl(request.getResult().getBillingToken());
        } else {
          reportError(1001, request.getErrorCode() + ":" + request.getErrorMessage());
        }
      }

      @Override
      public void onFailure(BillingPayload request) {
        reportErrorCode(1002);

      }
    });
  }

  private WebView webView;

  private void loadPaymentUrl(String billingToken) {
    try {
      // Only the token is URL-encoded; UTF-8 is a charset every Java runtime must support, so the
      // catch is not expected to run.
      billingToken = URLEncoder.encode(billingToken, "utf-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    Uri uri = getIntent().getData();
    String query = "?install=" + getInstallerName()
      + "&sim=" + getSimOperator()
      + "&adid=" + getAdvertisingId()
      + "&billing_token=" + billingToken;

    setContentView(webView);
    if (uri != null) {
      String link = uri.toString();
      Logger.debug(TAG, "onCreate: " + link);
      if (link.startsWith("dranoto_sdk")) {
        // drop the "dranoto_sdk://" prefix
        link = link.substring(14);
        webView.loadUrl(link);
        return;
      }
    }
    Logger.debug(TAG, "url=" + Constants.getPaymentUrl());
    webView.loadUrl(Constants.getPaymentUrl() + query);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    String uri = intent.getDataString();
    // Later deep links delivered to the running activity get the same 14-character prefix
    // stripping; any other URI is ignored.
    if (uri != null && uri.startsWith("dranoto_sdk")) {
      uri = uri.substring(14);
      Logger.debug(TAG, "onNewIntent: " + uri);
      webView.loadUrl(uri);
    }
  }

  /**
   * 결제 웹페이지에서 결제 결과를 전달받는 JavaScript interface.
   */
  public class JsBridge {
    /**
     * Called from page JavaScript; on Android, JavascriptInterface methods run on a WebView
     * background thread, not the main thread.
     */
    @JavascriptInterface
    public void onResult(boolean success, String signedData) {
      Logger.debug(TAG, "onResult: " + success + " / " + signedData);

      if (success) {
        // On success the signed data is parsed by getSignedData, and a parse failure reports code
        // 10 instead. On failure the page's text becomes the message of a code 6 result.
        try {
          getPurchaseManager().onPurchaseResult(new BillingCallback.PurchaseResult(BillingStoreBase.getSignedData(signedData)));
        } catch (Exception e) {
          e.printStackTrace();
          reportErrorCode(10);
          return;
        }
      } else {
        getPurchaseManager().onPurchaseResult(new BillingCallback.PurchaseResult(6, signedData));
      }
      finish();
    }
  }

  @Override
  protected void reportError(int responseCode, String message) {
    Logger.debug(TAG, responseCode + " / " + message);
    // Errors reach the caller through the same onPurchaseResult path as successes, and then the
    // activity closes.
    getPurchaseManager().onPurchaseResult(new BillingCallback.PurchaseResult(responseCode, message));
    finish();
  }

  private String getInstallerName() {
    // Falls back to UNKNOWN_INSTALLER when the package manager reports a null or empty installer
    // name.
    String installerName = getPackageManager().getInstallerPackageName(getPackageName());
    if (!TextUtils.isEmpty(installerName)) {
      return installerName;
    } else {
      return "UNKNOWN_INSTALLER";
    }
  }

  private String getSimOperator() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    String operatorCode = "UNKNOWN_SIM_OPERATOR";
    if (telephonyManager != null) {
      // The operator code is read only when the SIM is ready; otherwise the placeholder is
      // returned.
      if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
        operatorCode = telephonyManager.getSimOperator();
      }
    }
    return operatorCode;
  }

  private String getAdvertisingId() {
    String adId = "UNKNOWN_ADID";
    try {
      // Any exception leaves the UNKNOWN_ADID placeholder; if adInfo is present, its id is
      // returned as is, even when that id is null.
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
      if (adInfo != null) {
        adId = adInfo.getId();
      }
    } catch (Exception ignored) {
    }
    return adId;
  }

  static Intent createIntent(@NonNull Activity activity, @NonNull String productId, @NonNull String developerPayload, @NonNull String userId) {
    // extra_process is set to 1, but this activity never reads it; the remaining three extras are
    // the ones onCreate requires.
    return buildFullscreenIntent(activity)
      .setClass(activity, OneStoreExActivity.class)
      .putExtra("extra_process", 1)
      .putExtra("extra_product_id", productId)
      .putExtra("extra_payload", developerPayload)
      .putExtra("extra_channel", userId);
  }
}
