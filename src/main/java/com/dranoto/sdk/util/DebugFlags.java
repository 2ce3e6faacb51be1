/*
 * Checks bits against the debug flags of the session's game information.
 */
package com.dranoto.sdk.util;

import com.dranoto.sdk.network.vo.GetGameInformation;

/**
 * The game information's debug flags: each bit turns on the server log of one SDK event.
 */
public final class DebugFlags {

    private DebugFlags() {
    }

    public static boolean isEnabled(int flag) {
        GetGameInformation.Data info = AppSession.currentSession().getGameInformation();
        // A mask with several bits passes when any one of them is set; no game information yet
        // means false.
        return info != null && (info.getDebugFlags() & flag) != 0;
    }
}
