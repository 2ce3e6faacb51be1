/*
 * Drives the game's _QdsetUserInfo bridge calls for one logged-in account and checks where each
 * call ends up: the home screen, the server's account record, the analytics logs, the Adjust
 * events and a delayed level report. Adjust events are counted before the calls, so only the
 * events these calls caused are compared. levelReports narrows the server's recorded /user/data
 * bodies to those that carry a level.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.naver.glink.android.sdk.Glink;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The game's _QdsetUserInfo calls: cafe and channel on the first, level-ups after it, rating at 50, Adjust logins. */
public class UserInfoTest extends Host {
    @Test
    public void firstCallEntersTheChannelLaterCallsAreLevelUps() throws Exception {
        startGame(true);
        login("hero");
        // getTrackedEvents returns a copy, so this count marks where this test's events begin in
        // the later list.
        int before = Adjust.getTrackedEvents().size();

        bridge._QdsetUserInfo(0, 7, 1, "guid-7", "", "2", "Hero", 1, "");
        assertTrue(Glink.isHomeShown());
        waitFor(() -> account("hero").optJSONObject("data").has("character_added") && account("hero").has("channel"));
        settle(); // the heartbeat's answer (interval 300 s) arrives
        JSONObject account = account("hero");
        // The expected "S7.2" pairs the 7 and the "2" passed in the call above.
        assertEquals("S7.2", account.getString("channel"));
        assertEquals("[\"S7.2\",\"Hero\"]", account.getJSONObject("data").getJSONArray("character_added").toString());
        // No rating dialog yet, because the first call's level is 1 and the dialog is expected
        // only at 50.
        assertNull(shown(main, MessageDialogFragment.class));

        bridge._QdsetUserInfo(0, 7, 1, "guid-7", "", "2", "Hero", 49, "");
        bridge._QdsetUserInfo(0, 7, 1, "guid-7", "", "2", "Hero", 50, "");
        MessageDialogFragment rating = shown(main, MessageDialogFragment.class);
        assertTrue(texts(rating.getView()).contains(main.getString(R.string.rating_title)));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("level_up level=50"));
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").toString().contains("fb_mobile_level_achieved fb_level=50"));

        List<String> events = new ArrayList<>();
        for (AdjustEvent event : Adjust.getTrackedEvents().subList(before, Adjust.getTrackedEvents().size())) {
            assertEquals("guid-7", event.getCallbackParameters().get("guid"));
            events.add(event.getEventToken());
        }
        // Each call adds a login event (first, then re), and each later call adds a level event
        // for its level, so three calls give these five tokens in order.
        assertEquals("[o_login_first, o_login_re, o_lv_49, o_login_re, o_lv_50]", events.toString());

        // Both level-ups go to the server as one report, a third of the heartbeat interval (300 s) later.
        idle(99);
        // 100 s is a third of 300 s, so nothing has been sent at 99 s, and the next second crosses
        // that point.
        assertEquals(0, levelReports().size());
        idle(1);
        waitFor(() -> levelReports().size() == 1);
        // Another 200 s with still one report shows that 49 and 50 were merged into one report
        // that keeps only the last level.
        idle(200);
        assertEquals("[{\"level\":50}]", levelReports().toString());
        assertEquals(50, account("hero").getJSONObject("data").getInt("level"));
    }

    /**
     * Returns the data object of each recorded /user/data body that has a level key and skips
     * every other body.
     */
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
