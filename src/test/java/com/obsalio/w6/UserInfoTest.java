package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.stub.PlatformServer;
import com.naver.glink.android.sdk.Glink;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Job D1: the game's _QdsetUserInfo calls: cafe and channel on the first, level-ups after it, rating at 50, Adjust logins. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {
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
    public void firstCallEntersTheChannelLaterCallsAreLevelUps() throws Exception {
        Game game = Game.start();
        game.login("hero");
        int before = Adjust.getTrackedEvents().size();

        game.bridge._QdsetUserInfo(0, 7, 1, "guid-7", "", "2", "Hero", 1, "");
        assertTrue(Glink.isHomeShown());
        Host.waitFor(() -> account().optJSONObject("data").has("character_added") && account().has("channel"));
        Game.settle(); // the heartbeat's answer (interval 300 s) arrives
        JSONObject account = account();
        assertEquals("S7.2", account.getString("channel"));
        assertEquals("[\"S7.2\",\"Hero\"]", account.getJSONObject("data").getJSONArray("character_added").toString());
        assertNull(Host.shown(game.activity, MessageDialogFragment.class));

        game.bridge._QdsetUserInfo(0, 7, 1, "guid-7", "", "2", "Hero", 49, "");
        game.bridge._QdsetUserInfo(0, 7, 1, "guid-7", "", "2", "Hero", 50, "");
        MessageDialogFragment rating = Host.shown(game.activity, MessageDialogFragment.class);
        assertTrue(Host.texts(rating.getView()).contains(game.activity.getString(R.string.rating_title)));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("level_up level=50"));
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").toString().contains("fb_mobile_level_achieved fb_level=50"));

        List<String> events = new ArrayList<>();
        for (AdjustEvent event : Adjust.getTrackedEvents().subList(before, Adjust.getTrackedEvents().size())) {
            assertEquals("guid-7", event.getCallbackParameters().get("guid"));
            events.add(event.getEventToken());
        }
        assertEquals("[o_login_first, o_login_re, o_lv_49, o_login_re, o_lv_50]", events.toString());

        // Both level-ups go to the server as one report, a third of the heartbeat interval (300 s) later.
        Game.idle(99);
        assertEquals(0, levelReports().size());
        Game.idle(1);
        Host.waitFor(() -> levelReports().size() == 1);
        Game.idle(200);
        assertEquals("[{\"level\":50}]", levelReports().toString());
        assertEquals(50, account().getJSONObject("data").getInt("level"));
    }

    private JSONObject account() {
        try {
            return server.getAccount("google", "hero");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private List<JSONObject> levelReports() {
        List<JSONObject> reports = new ArrayList<>();
        for (JSONObject body : server.bodies("/user/data")) {
            if (body.optJSONObject("data").has("level")) {
                reports.add(body.optJSONObject("data"));
            }
        }
        return reports;
    }
}
