/*
 * Checks channel heartbeats against the test server, counting one /channel/in request per beat.
 * Channel, level and name calls made before login send nothing. After login, each enterChannel
 * sends a beat at once and repeats it at the server's interval, 300 s by default here, pausing
 * while the activity is stopped.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dranoto.sdk.PangSdk;

import org.junit.Test;

/**
 * Channel tracking needs a login; heartbeats follow the server's interval (-1: 180-419 s,
 * 0: none), stop while the app is in the background and start again on its return; leave stops them
 * for good.
 */
public class ChannelTrackingTest extends Host {
    @Test
    public void heartbeatsFollowTheServerAndTheApp() throws Exception {
        startGame(true);
        PangSdk sdk = PangSdk.getInstance();
        sdk.enterChannel("S1.1");
        sdk.notifyLevelUp(5);
        sdk.notifyChangedCharacterName("S1.1", "Nobody");
        login("tracker");

        sdk.enterChannel("S7.2");
        // The first beat after login is number 1, so the three calls made before login sent no
        // beat.
        waitFor(() -> beats() == 1);
        settle();
        assertEquals("S7.2", account("tracker").getString("channel"));
        // The level-up and name change made before login also left no /user/data request behind.
        assertEquals(0, server.bodies("/user/data").size());
        // 299 s and then 1 s more put the next beat exactly 300 s after the first.
        idle(299);
        assertEquals(1, beats());
        idle(1);
        assertEquals(2, beats());

        // In the background no heartbeat goes out; back in front, the next one follows the interval.
        game.pause().stop();
        // 900 s in the foreground would have brought three more beats; here none go out.
        idle(900);
        assertEquals(2, beats());
        game.restart().resume();
        idle(299);
        assertEquals(2, beats());
        idle(1);
        assertEquals(3, beats());

        // -1: the client's own interval, between 180 and 419 s.
        server.setChannelInterval(-1);
        sdk.enterChannel("S7.2");
        // The enter with -1 sends beat 4 at once. idle(179) plus idle(241) makes 420 s, one past
        // the 419 s bound, so beat 5 has come wherever in 180-419 s the client set it.
        idle(179);
        assertEquals(4, beats());
        idle(241);
        assertEquals(5, beats());

        // 0: no further heartbeat.
        server.setChannelInterval(0);
        sdk.enterChannel("S7.3");
        // The enter with interval 0 still sends its own beat, number 6; only the repeats stop.
        idle(2000);
        assertEquals(6, beats());

        server.setChannelInterval(300);
        sdk.enterChannel("S7.3");
        settle();
        sdk.leaveChannel();
        idle(900);
        // Only the enter beat, number 7, went out; leaveChannel stopped the repeats and removed
        // the account's channel field.
        assertEquals(7, beats());
        assertFalse(account("tracker").has("channel"));
        // A channel left stays left when the app comes back from the background.
        game.pause().stop();
        game.restart().resume();
        idle(900);
        assertEquals(7, beats());
    }

    private int beats() {
        return server.bodies("/channel/in").size();
    }
}
