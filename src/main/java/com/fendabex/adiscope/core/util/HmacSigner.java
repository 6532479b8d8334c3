/*
 * Computes HMAC-SHA256 signatures. The string overload encodes the key and message as UTF-8 and
 * delegates to the byte overload. hmacSha256Base64 then encodes the 32-byte result as URL-safe
 * Base64 without padding or line breaks.
 */
package com.fendabex.adiscope.core.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {

    /**
     * A new Mac is built on each call, so calls share no state.
     */
    public static byte[] hmacSha256(byte[] key, byte[] message) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        sha256_HMAC.init(new SecretKeySpec(key, "HmacSHA256"));
        return sha256_HMAC.doFinal(message);
    }

    public static byte[] hmacSha256(String keyString, String message) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        byte[] key = keyString.getBytes("UTF-8");
        byte[] messageBytes = message.getBytes("UTF-8");
        return hmacSha256(key, messageBytes);
    }

    public static String hmacSha256Base64(String keyString, String message) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        byte[] hmac = hmacSha256(keyString, message);
        // The 32 bytes become 43 characters, using '-' and '_' in place of '+' and '/' and with no
        // trailing '='.
        return Base64.encodeToString(hmac, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
