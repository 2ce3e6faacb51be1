/*
 * Builds the two strings a signed request carries. data is the UTF-8 payload in Base64. key is an
 * HMAC-SHA256 of those same raw bytes, keyed with the api key's UTF-8 bytes and also Base64; one
 * sign call produces both.
 */
package com.dranoto.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a payload: data is the payload in Base64, key the Base64 HMAC-SHA256 of the payload
 * keyed with the api key.
 */
public final class Signer {

    private Signer() {
    }

    static SignedData sign(String payload, String apiKey) {
        // The MAC is taken over these raw bytes, not over the Base64 text, so a receiver must
        // decode data before checking it against key.
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // NO_WRAP keeps both strings free of line breaks, whatever the payload length.
            return new SignedData(Base64.encodeToString(mac.doFinal(bytes), Base64.NO_WRAP),
                    Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            // A missing algorithm or a rejected key becomes an unchecked exception, so a caller
            // never receives a half-filled SignedData.
            throw new IllegalStateException(e);
        }
    }

    public static final class SignedData {
        public final String key;
        public final String data;

        SignedData(String key, String data) {
            this.key = key;
            this.data = data;
        }
    }
}
