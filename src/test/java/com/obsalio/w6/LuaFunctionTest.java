/*
 * Drives the Lua bridge entry _QdCallSdkFuncFromLua through one logged-in session and checks each
 * function name by its effect: push flags on the server account, Adjust events, screens shown, and
 * logout with relogin. The calls share that session in order, so the channel joined after
 * setUserInfo is the one the final logout leaves.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.dranoto.sdk.customer_service.CsFragment;
import com.dranoto.sdk.login.LoginManager;
import com.naver.glink.android.sdk.Glink;
import com.xzg.x3dgame.lib.PlatformHelper;

import org.junit.Test;

import java.util.List;

/** The functions the game's Lua calls through _QdCallSdkFuncFromLua; unknown names do nothing. */
public class LuaFunctionTest extends Host {
    @Test
    public void luaFunctionsReachTheSdk() throws Exception {
        startGame(true);
        login("lua");
        bridge._QdsetUserInfo(0, 3, 1, "guid-3", "", "1", "Mage", 3, "");
        // Waiting for the channel join here keeps the final channel check from racing it.
        waitFor(() -> account("lua").has("channel"));

        // Push starts on; "0" turns it off, "1" on again.
        bridge._QdCallSdkFuncFromLua("pushEnable", "0", "");
        waitFor(() -> !account("lua").optBoolean("push"));
        bridge._QdCallSdkFuncFromLua("pushEnable", "1", "");
        waitFor(() -> account("lua").optBoolean("push"));

        int before = Adjust.getTrackedEvents().size();
        // Request counts are taken beforehand, so the later assert shows that sendVipLevel,
        // firstCharge and openShop sent nothing to /push or /user/data.
        int requests = server.bodies("/push").size() + server.bodies("/user/data").size();
        bridge._QdCallSdkFuncFromLua("sendVipLevel", "5", "");
        bridge._QdCallSdkFuncFromLua("firstCharge", "", "");
        bridge._QdCallSdkFuncFromLua("openShop", "1", "");
        settle();
        List<AdjustEvent> events = Adjust.getTrackedEvents();
        // Only two events appear: openShop tracks none, and the fragment count shows it opens no
        // screen either.
        assertEquals(before + 2, events.size());
        assertEquals("o_vip_5", events.get(before).getEventToken());
        assertEquals("o_first_charge", events.get(before + 1).getEventToken());
        // The guid passed to setUserInfo goes with the first-charge event as a callback parameter.
        assertEquals("guid-3", events.get(before + 1).getCallbackParameters().get("guid"));
        assertEquals(requests, server.bodies("/push").size() + server.bodies("/user/data").size());
        assertEquals(0, main.getFragmentManager().getFragments().size());

        bridge._QdCallSdkFuncFromLua("openCSCenter", "", "");
        assertNotNull(shown(main, CsFragment.class));

        int relogins = PlatformHelper.getReloginCount();
        bridge._QdCallSdkFuncFromLua("openLogoutActivity", "", "");
        // Checked without waiting, so the Lua logout and relogin request must take effect before
        // the call returns; only the channel leave is awaited.
        assertFalse(LoginManager.getInstance().isLogin());
        assertEquals(relogins + 1, PlatformHelper.getReloginCount());
        assertFalse(Glink.isHomeShown());
        waitFor(() -> !account("lua").has("channel"));
    }
}
