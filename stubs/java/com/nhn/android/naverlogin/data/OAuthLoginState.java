/** Stand-in for the Naver login SDK: where the sign-in stands. */
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
    NEED_INIT,
    NEED_LOGIN,
    /**
     * No NEED_REFRESH_TOKEN state in this stub, unlike the Naver SDK's enum.
     */
    OK
}
