package com.obsalio.w6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dranoto.sdk.PangSdk;
import com.dranoto.stub.PlatformServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job D3: channel tracking needs a login; heartbeats follow the server's interval (-1: 180-419 s,
 * 0: none), stop while the app is in the background and start again on its return; leave stops them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTrackingTest {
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
    public void heartbeatsFollowTheServerAndTheApp() throws Exception {
        Game game = Game.start();
        PangSdk sdk = PangSdk.getInstance();
        sdk.enterChannel("S1.1");
        sdk.notifyLevelUp(5);
        sdk.notifyChangedCharacterName("S1.1", "Nobody");
        game.login("tracker");

        sdk.enterChannel("S7.2");
        Host.waitFor(() -> beats() == 1);
        Game.settle();
        assertEquals("S7.2", server.getAccount("google", "tracker").getString("channel"));
        assertEquals(0, server.bodies("/user/data").size());
        Game.idle(299);
        assertEquals(1, beats());
        Game.idle(1);
        assertEquals(2, beats());

        // In the background no heartbeat goes out; back in front, the next one follows the interval.
        game.controller.pause().stop();
        Game.idle(900);
        assertEquals(2, beats());
        game.controller.restart().resume();
        Game.idle(299);
        assertEquals(2, beats());
        Game.idle(1);
        assertEquals(3, beats());

        // -1: the client's own interval, between 180 and 419 s.
        server.setChannelInterval(-1);
        sdk.enterChannel("S7.2");
        Game.idle(179);
        assertEquals(4, beats());
        Game.idle(241);
        assertEquals(5, beats());

        // 0: no further heartbeat.
        server.setChannelInterval(0);
        sdk.enterChannel("S7.3");
        Game.idle(2000);
        assertEquals(6, beats());

        server.setChannelInterval(300);
        sdk.enterChannel("S7.3");
        Game.settle();
        sdk.leaveChannel();
        Game.idle(900);
        assertEquals(7, beats());
        assertFalse(server.getAccount("google", "tracker").has("channel"));
    }

    private int beats() {
        return server.bodies("/channel/in").size();
    }
}
