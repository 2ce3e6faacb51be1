/*
 * Connects the game engine's platform interface to PangSdk login, billing and community calls, and
 * forwards milestones to AdjustHelper. _Qdinit runs from the constructor; it reads manifest
 * metadata, starts PangSdk initialisation and registers the login-state callback. _QdopenLogin
 * waits for that initialisation through the shared initDone and initDoneBeforeLogin flags.
 * _QdopenPay starts two payment paths: unconsumed purchases found by sendOlderOrder and the new
 * purchase from sendNewOrder. sendProduct posts both to the URL in payCallback, and a reply with
 * result "0" leads to consuming the receipt. _QdsetUserInfo and _QdCallSdkFuncFromLua turn game
 * events into channel, level and Adjust reports.
 */
package com.obsalio.w6;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.login.LoginManager;
import com.xzg.x3dgame.X3DGameActivity;
import com.xzg.x3dgame.lib.IQdSDKAbstract;
import com.xzg.x3dgame.lib.LogHelper;
import com.xzg.x3dgame.lib.PlatformHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在此类中完成与渠道SDK对接逻辑。
 */

public class GamePlatformSdk extends IQdSDKAbstract {
    private static final String TAG = GamePlatformSdk.class.getName();

    /**
     * The hosting activity, cast in _Qdinit and used for every PangSdk, billing and login call.
     */
    private X3DGameActivity mContext = null;
    /**
     * Static value from the manifest; it is sent to the game and server as is_debug.
     */
    private static Boolean debugMode = false;

    //SDK打包的标识，用于统计量的区分
    private static String platformType = "";
    // PkgName 是我们研发自己设置的 包名
    private static String packageName = "";

    // 此变量用于控制调用 initDone 后再调用 openLogin
    protected static Boolean initDone = false;
    /**
     * Set to false when login is requested before init completes, so onCompleted knows to open
     * login itself.
     */
    protected static Boolean initDoneBeforeLogin = true;

    /**
     * Volley queue that carries every sendProduct post.
     */
    private RequestQueue queue;

    /**
     * Target URL for sendProduct, taken from extra2 of the latest _QdopenPay; it is empty before
     * the first payment.
     */
    private String payCallback = "";

    /**
     * Guards the one-time showNaverCafe call in _QdsetUserInfo.
     */
    private boolean isUserLogin = false;
    /**
     * True once the channel is entered. _QdsetUserInfo uses it to choose between entering the
     * channel and reporting a level-up, and logout resets it.
     */
    private boolean hasEnterServer = false;
    /**
     * Channel string of the form "S<number>.<text>". Both _QdopenPay and _QdsetUserInfo rebuild
     * it, and the latest value is passed to purchase.
     */
    private String channel = "";
    /**
     * User id from _QdsetUserInfo, attached to Adjust reports; it is empty before that call.
     */
    private String guid = "";
    private String s_productId = "";
    private int s_price;

    /**
     * Initialisation runs here, so creating the object already starts PangSdk init and registers
     * the login listener.
     */
    public GamePlatformSdk(Activity context) {
        super();
        _Qdinit(context);
    }

    @Override
    public void _QdonStart() {
    }

    @Override
    public void _QdonResume() {
    }

    @Override
    public void _QdonPause() {
    }

    @Override
    public void _QdonStop() {
    }

    @Override
    public void _QdonRestart() {
    }

    @Override
    public void _QdonActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void _QdonNewIntent(Intent intent) {

    }

    @Override
    public void _QdonDestory() {
    }

    @Override
    public void _Qdinit(Activity context) {
        // Throws ClassCastException unless the activity is an X3DGameActivity.
        mContext = (X3DGameActivity) context;
        queue = Volley.newRequestQueue(context);

        debugMode = mContext.getMetaDataBoolean("DebugMode");
        if (debugMode == false) {
            LogHelper.i(TAG, "PangSdk.setReleaseMode();");
            PangSdk.setReleaseMode();
        }

        packageName = mContext.getPackageName();
        platformType = mContext.getMetaDataString("PlatformType");
        Log.i(TAG, "PlatformType = " + platformType);

        // Sent before PangSdk init and relies on MainApplication having run AdjustHelper.onCreate.
        // AdjustHelper drops it unless the sheet has an "appstart" row.
        AdjustHelper.getInstance().reportAppStart();

        // Init is asynchronous. onCompleted sets initDone and, if an earlier _QdopenLogin was
        // deferred, opens login now.
        PangSdk.getInstance().init(mContext, new PangSdk.PangSdkInitializeListener() {
            @Override
            public void onCompleted() {
                Log.i(TAG, "init completed");
                initDone = true;
                if (initDoneBeforeLogin == false) {
                    _QdopenLogin();
                }
            }

            @Override
            public void onError(int code, String message) {
                // After an error initDone stays false, so every later _QdopenLogin only marks the
                // request as deferred.
                Log.i(TAG, "init error: " + code + ":" + message);
            }
        });
        UpdateLanguage();

        // onLogin passes the user token, debug flag and package name to the game as alternating
        // key and value strings.
        LoginManager.getInstance().setLoginStateCallback(new LoginManager.LoginStateCallback() {
            @Override
            public void onLogin(String userToken) {
                //登陆成功
                Log.i(TAG, "Login success:" + userToken);
                PlatformHelper.loginResult(new String[]{
                        "user_token", userToken,
                        "is_debug", String.valueOf(debugMode),
                        "package_name", packageName
                });
            }

            @Override
            public void onLogout() {
                // 登出
                if (hasEnterServer == true) {
                    // Leaves the channel and hides the panel only if _QdsetUserInfo entered it.
                    // Clearing hasEnterServer makes the next _QdsetUserInfo enter again.
                    PangSdk.getInstance().leaveChannel();
                    PangSdk.getInstance().hideNaverCafe(mContext);
                    hasEnterServer = false;
                }
                // The game is asked to log in again after every logout, including ones started by
                // _Qdlogout or openLogoutActivity.
                PlatformHelper.relogin();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }

    @Override
    public void _QdopenLogin() {
        // Before init completes the request is only recorded, and onCompleted calls back into this
        // method.
        if (initDone == false) {
            initDoneBeforeLogin = false;
            return;
        }

        // A new Timer per call starts login 500 ms later on the timer's own thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LoginManager.getInstance().login(mContext, 3);
            }
        }, 500);

    }

    @Override
    public void _QdshowDialog(String messge, String pos) {
    }

    @Override
    public void _QdopenUserPanel() {
    }

    @Override
    public void _Qdexit() {
    }

    @Override
    public void _Qdlogout(String s) {
        // Only starts the logout; the relogin request follows from the onLogout callback.
        LoginManager.getInstance().logout(mContext);
    }

    @Override
    public void _QdopenYYBLogin(int userType) {
    }

    /**
     * Parameters carry other meanings here: extra2 is the callback URL, extra3 the store product
     * id, roleName the purchase payload and resId the price reported to Adjust. The channel also
     * changes; for example, gooodsId 7 and productId "p1" give "S7.p1".
     */
    @Override
    public void _QdopenPay(String paramName, int num, int resId, int resault, int gooodsId, int goodsCount, String orderId, String currencyType, String productId, String subject, float price, String roleId, String roleName, String accessToken, String extra2, String extra3) {
        channel = "S" + gooodsId + "." + productId;
        payCallback = extra2;

        s_productId = extra3;
        s_price = resId;

        // The query for unconsumed purchases starts first, but neither asynchronous call waits for
        // the other.
        sendOlderOrder();

        LogHelper.i(TAG, "productId=" + paramName + "&payload=" + roleName + "&ext2=" + extra2 + "&ext3=" + extra3);
        sendNewOrder(extra3, roleName, resId);
    }

    /**
     * Posts a purchase result as form fields to payCallback. On a reply with result "0" and a data
     * object, every data entry is added to a receipt as put(value, key), and the receipt is then
     * consumed.
     */
    private void sendProduct(final String queryResult, final boolean isNewOrder) {

        LogHelper.i(TAG, "queryResult=" + queryResult + "&isNewOrder" + isNewOrder);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, payCallback, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i(TAG, "sendProduct, response=" + response);
                try {
                    JSONObject retData = new JSONObject(response);
                    String result = retData.getString("result");
                    JSONObject data = retData.getJSONObject("data");

                    // getString and getJSONObject throw JSONException when a field is missing, so
                    // a reply without result or data ends in the catch and nothing is consumed.
                    if (result != null && result.equalsIgnoreCase("0") && data != null) {
                        // 成功时result=0
                        LogHelper.i(TAG, "SendProductCallback succeed!");
                        ConsumableReceipt receipt = new ConsumableReceipt();

                        Iterator<String> keysItr = data.keys();//得到data中所有的key
                        while (keysItr.hasNext()) { // 遍历添加到ConsumableReceipt中
                            String key = keysItr.next();
                            receipt.put(data.getString(key), key);
                        }

                        PurchaseManager.getInstance().consume(mContext, receipt, consumeCallback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network and HTTP errors are ignored, and the purchase is not consumed on this path.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            // Volley sends these fields as a form-encoded POST body; ac tells the server which
            // path posted.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("query_result", queryResult);
                if (isNewOrder) {
                    map.put("ac", "new_order");
                } else {
                    map.put("ac", "older_order");
                }
                map.put("is_debug", String.valueOf(debugMode));
                map.put("package_name", packageName);
                return map;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Consume results are ignored.
     */
    BillingCallback<BillingCallback.ConsumeResult> consumeCallback = new BillingCallback<BillingCallback.ConsumeResult>() {
        @Override
        public void onResult(BillingCallback.ConsumeResult result) {
        }
    };

    /**
     * On a successful query with a non-null result, the pending purchases are posted through
     * sendProduct as older_order.
     */
    private void sendOlderOrder() {
        PurchaseManager.getInstance().queryConsumable(mContext, new BillingCallback<BillingCallback.QueryResult>() {
            @Override
            public void onResult(BillingCallback.QueryResult result) {
                if (result.isSuccess()) {
                    if (result.getQueryResult() == null) {
                        return;
                    }

                    Map map = new HashMap();
                    map.put("queryResult", result.getQueryResult());
                    map.put("ac", "olderOrder");
                    map.put("is_debug", String.valueOf(debugMode));
                    map.put("package_name", packageName);
                    sendProduct(result.getQueryResult(), false);// 以post方式传给研发的服务器
                }
            }
        });
    }

    /**
     * On success the purchase goes to the server as new_order and to Adjust as revenue; a failed
     * purchase sends nothing.
     */
    private void sendNewOrder(final String productId, String payload, final int price) {
        PurchaseManager.getInstance().purchase(mContext, productId, payload, channel, new BillingCallback<BillingCallback.PurchaseResult>() {
            @Override
            public void onResult(BillingCallback.PurchaseResult purchaseResult) {
                if (purchaseResult.isSuccess()) {
                    //SDK转交 购买结果 给研发做后续处理
                    sendProduct(purchaseResult.getPurchaseResult(), true);
                    AdjustHelper.getInstance().reportPayment(productId, price);
                } else { // 失败
                    purchaseResult.getResponse();
                    purchaseResult.getMessage();
                }
            }
        });
    }

    /**
     * The first call for this object, or the first after a logout, enters the channel; later calls
     * count as level updates.
     */
    @Override
    public void _QdsetUserInfo(int userType, int gameCode, int serverId, String userId,
                               String accountSign, String serverStatus, String userName, int userLv,
                               String userRole) {
        Log.e(TAG, "_QdsetUserInfo");
        if (isUserLogin == false) {
            isUserLogin = true;
            PangSdk.getInstance().showNaverCafe(mContext);
        }

        // The rating dialog appears on every call that reports exactly level 50, so it can repeat.
        if (userLv == 50) {
            PangSdk.getInstance().showGameRatingDialog(mContext);
        }

        // For example, gameCode 12 and serverStatus "s1" give "S12.s1"; this overwrites any value
        // _QdopenPay set.
        channel = "S" + gameCode + "." + serverStatus;
        guid = userId;// 做为重登录上报使用

        // Level 1 counts as a first login; any other level, including 0, counts as a repeat login.
        if (userLv == 1) {
            AdjustHelper.getInstance().reportLoginFirst(guid);
        } else {
            AdjustHelper.getInstance().reportLoginAgain(guid);
        }

        if (!hasEnterServer) {
            Log.e(TAG, "EnterChannel:" + channel);
            hasEnterServer = true;
            PangSdk.getInstance().notifyChangedCharacterName(channel, userName);
            // hasEnterServer is set before this attempt, so an enterChannel that throws still
            // counts as entered.
            try {
                Log.e(TAG, "EnterChannel:before");
                PangSdk.getInstance().enterChannel(channel);
                Log.e(TAG, "EnterChannel:after");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(TAG, "==============");
        } else {
            // Only calls after the channel was entered reach here, so the first call never sends a
            // level report.
            PangSdk.getInstance().notifyLevelUp(userLv);
            AdjustHelper.getInstance().reportRoleLevel(guid, userLv);// userLv==角色等级
        }
    }

    /**
     * A Chinese system language maps to "zh_CN"; every other language, not only Korean, falls back
     * to "ko".
     */
    private void UpdateLanguage() {
        String lang = Locale.getDefault().getLanguage();
        String pangLang = "ko";
        if (lang.equals("zh")) {
            pangLang = "zh_CN";
        } else if (lang.equals("ko")) {
            pangLang = "ko";
        }

        PangSdk.getInstance().setLanguage(pangLang);
    }

    /**
     * Passed to updatePushFlags and only logs the outcome.
     */
    PangSdk.OnUpdatePushFlagListener onUpdatePushFlagListener = new PangSdk.OnUpdatePushFlagListener() {
        @Override
        public void onSuccess() {
            LogHelper.i(TAG, "Push flag update success!");
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            LogHelper.i(TAG, "Push flag update failed!");
        }
    };

    @Override
    public boolean _QdisSdkQuit() {
        return true;
    }

    PangSdk.OnGameFinishDialogListener onGameFinishDialogListener = new PangSdk.OnGameFinishDialogListener() {
        @Override
        public boolean onFinish() {
            return false;
        }
    };

    /**
     * onFinish is never run here; exit goes through the finish dialog and its listener.
     */
    @Override
    public void _QddoSdkQuit(Runnable onFinish) {
        PangSdk.getInstance().showGameFinishDialog(mContext, onGameFinishDialogListener);
    }

    /**
     * Maps the Lua function name to a number and then acts on that number; unknown names fall to
     * default and do nothing.
     */
    @Override
    public void _QdCallSdkFuncFromLua(String functionName, String params, String callback) {
        LogHelper.i("_QdCallSdkFuncFromLua", "key = " + functionName + "&arg = " + params + "&callback= " + callback);

        int key_num = -1;
        switch (functionName) {
            case "openCSCenter":
                key_num = 0;
                break;
            case "openLogoutActivity":
                key_num = 1;
                break;
            case "sendVipLevel":
                key_num = 2;
                break;
            case "pushEnable":
                key_num = 3;
                break;
            case "firstCharge":
                key_num = 4;
                break;
        }

        switch (key_num) {
            case 0:
                PangSdk.getInstance().showCustomerServiceCenter(mContext);
                break;
            case 1:
                LoginManager.getInstance().logout(mContext);
                break;
            case 2:
                // Throws NumberFormatException unless params is an integer string; for example,
                // "5" reports "vip_5".
                AdjustHelper.getInstance().reportVip(guid, Integer.parseInt(params));
                break;
            case 3:
                Boolean enabled = false;
                // Only "1", in any case, enables push; any other value disables it, and the second
                // flag is passed as false.
                if (params.equalsIgnoreCase("1")) {
                    enabled = true;
                }
                PangSdk.getInstance().updatePushFlags(enabled, false, onUpdatePushFlagListener);
                break;
            case 4:
                AdjustHelper.getInstance().reportFirstCharge(guid);
                break;
            default:
                break;
        }
    }
}
