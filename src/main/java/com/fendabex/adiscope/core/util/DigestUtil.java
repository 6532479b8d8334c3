/*
 * Hashes a string with MD5 and returns the digest as lowercase hex, two characters per byte and 32
 * in all; returns an empty string if the MD5 algorithm is unavailable.
 */
package com.fendabex.adiscope.core.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

    public static String md5Hex(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so for non-ASCII input the hash depends
            // on it.
            md.update(str.getBytes());
            byte[] ds = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < ds.length; i++) {
                hexString.append(toHexByte(ds[i]));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Masks the value to 0..255 and pads it to two digits: byte -1 gives "ff", and 10 gives "0a".
     */
    private static String toHexByte(int n) {
        String hex = Integer.toHexString(n & 0xff);
        if (hex.length() == 1) {
            return "0" + hex;
        } else {
            return hex;
        }
    }
}
