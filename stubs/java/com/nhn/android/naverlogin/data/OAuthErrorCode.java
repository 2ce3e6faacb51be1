/** Stand-in for the Naver login SDK: why the last sign-in failed. */
package com.nhn.android.naverlogin.data;

/**
 * Only three codes in this stub, unlike the Naver SDK's enum, which has many more.
 */
public enum OAuthErrorCode {
    NONE("none"),
    CLIENT_USER_CANCEL("user_cancel"),
    UNSPECIFIED_ERROR("unspecified_error");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
