/**
 * Stand-in for the X3D engine's platform SDK bridge: the calls the engine makes on the game's
 * channel SDK (lifecycle, login, pay, user info, quit, Lua calls).
 */
package com.xzg.x3dgame.lib;

import android.app.Activity;
import android.content.Intent;

public abstract class IQdSDKAbstract {

    public abstract void _QdonStart();

    public abstract void _QdonResume();

    public abstract void _QdonPause();

    public abstract void _QdonStop();

    public abstract void _QdonRestart();

    public abstract void _QdonActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void _QdonNewIntent(Intent intent);

    public abstract void _QdonDestory();

    public abstract void _Qdinit(Activity context);

    public abstract void _QdopenLogin();

    public abstract void _QdshowDialog(String messge, String pos);

    public abstract void _QdopenUserPanel();

    public abstract void _Qdexit();

    public abstract void _Qdlogout(String s);

    public abstract void _QdopenYYBLogin(int userType);

    public abstract void _QdopenPay(String paramName, int num, int resId, int resault, int gooodsId, int goodsCount,
                                    String orderId, String currencyType, String productId, String subject, float price,
                                    String roleId, String roleName, String accessToken, String extra2, String extra3);

    public abstract void _QdsetUserInfo(int userType, int gameCode, int serverId, String userId,
                                        String accountSign, String serverStatus, String userName, int userLv,
                                        String userRole);

    public abstract boolean _QdisSdkQuit();

    public abstract void _QddoSdkQuit(Runnable onFinish);

    public abstract void _QdCallSdkFuncFromLua(String functionName, String params, String callback);
}
