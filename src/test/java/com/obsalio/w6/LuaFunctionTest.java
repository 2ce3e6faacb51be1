package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.dranoto.sdk.customer_service.CsFragment;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.stub.PlatformServer;
import com.naver.glink.android.sdk.Glink;
import com.xzg.x3dgame.lib.PlatformHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job D2: the functions the game's Lua calls through _QdCallSdkFuncFromLua; unknown names do nothing. */
@RunWith(RobolectricTestRunner.class)
public class LuaFunctionTest {
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        Host.grantAll();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void luaFunctionsReachTheSdk() throws Exception {
        Game game = Game.start();
        game.login("lua");
        game.bridge._QdsetUserInfo(0, 3, 1, "guid-3", "", "1", "Mage", 3, "");
        Host.waitFor(() -> account().has("channel"));

        // Push starts on; "0" turns it off, "1" on again.
        game.bridge._QdCallSdkFuncFromLua("pushEnable", "0", "");
        Host.waitFor(() -> !account().optBoolean("push"));
        game.bridge._QdCallSdkFuncFromLua("pushEnable", "1", "");
        Host.waitFor(() -> account().optBoolean("push"));

        int before = Adjust.getTrackedEvents().size();
        int requests = server.bodies("/push").size() + server.bodies("/user/data").size();
        game.bridge._QdCallSdkFuncFromLua("sendVipLevel", "5", "");
        game.bridge._QdCallSdkFuncFromLua("firstCharge", "", "");
        game.bridge._QdCallSdkFuncFromLua("openShop", "1", "");
        Game.settle();
        List<AdjustEvent> events = Adjust.getTrackedEvents();
        assertEquals(before + 2, events.size());
        assertEquals("o_vip_5", events.get(before).getEventToken());
        assertEquals("o_first_charge", events.get(before + 1).getEventToken());
        assertEquals("guid-3", events.get(before + 1).getCallbackParameters().get("guid"));
        assertEquals(requests, server.bodies("/push").size() + server.bodies("/user/data").size());
        assertEquals(0, game.activity.getFragmentManager().getFragments().size());

        game.bridge._QdCallSdkFuncFromLua("openCSCenter", "", "");
        assertNotNull(Host.shown(game.activity, CsFragment.class));

        int relogins = PlatformHelper.getReloginCount();
        game.bridge._QdCallSdkFuncFromLua("openLogoutActivity", "", "");
        assertFalse(LoginManager.getInstance().isLogin());
        assertEquals(relogins + 1, PlatformHelper.getReloginCount());
        assertFalse(Glink.isHomeShown());
        Host.waitFor(() -> !account().has("channel"));
    }

    private JSONObject account() {
        try {
            return server.getAccount("google", "lua");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
