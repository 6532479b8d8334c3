/*
 * Provides encryption and hashing helpers. RSA encrypts with a public key rebuilt from an embedded
 * Base64 constant, and RSA decrypts with a private key read from an app asset. AES works with a
 * caller-supplied key or a newly generated one, and MD5, SHA-256 and SHA-1 digests come back as
 * lowercase hex strings. Both RSA keys come from private helpers that deserialize a whole
 * java.security.Key object through ObjectInputStream. The RSA and digest methods log or print
 * failures and return null, while the AES methods pass every exception to the caller.
 */
package com.brareno.base.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class PPSecureUtil {
    private static PPLogger logger = PPLoggerFactory.getLogger(PPSecureUtil.class);
    /**
     * Decoded and deserialized by getKeyFromBase64, then cast to PublicKey in encryptRsa, so a
     * replacement must be a serialized Key object in Base64, not raw key bytes.
     */
    private final static String PP_KEY = "rO0ABXNyABRqYXZhLnNlY3VyaXR5LktleVJlcL35T7OImqVDAgAETAAJYWxnb3JpdGhtdAASTGphdmEvbGFuZy9TdHJpbmc7WwAHZW5jb2RlZHQAAltCTAAGZm9ybWF0cQB+AAFMAAR0eXBldAAbTGphdmEvc2VjdXJpdHkvS2V5UmVwJFR5cGU7eHB0AANSU0F1cgACW0Ks8xf4BghU4AIAAHhwAAAAojCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAihAzrpbqYB3LIWG/quvFvga5nLvEITmE33aLhDdSTqtRo0atm/Vft8m9mcXIP+sQ3GLJ4b/9AQJErjhkDkI8MuotoDv/UXQ1NQJUauXkJKBQfW0SXjIp1sKfy1AVDN255knzBMZ5r3OZdx/w/hlAb2wtXZFRdcFQ5nIfAEsoo10CAwEAAXQABVguNTA5fnIAGWphdmEuc2VjdXJpdHkuS2V5UmVwJFR5cGUAAAAAAAAAABIAAHhyAA5qYXZhLmxhbmcuRW51bQAAAAAAAAAAEgAAeHB0AAZQVUJMSUM=";
    /**
     * Both RSA methods use this transformation, but only encryptRsa names a provider, so the two
     * directions may resolve to different implementations.
     */
    private final static String CRYPTO_ALGORITHMS = "RSA/None/NoPadding";

    public static class RSA {
        public static byte[] encryptRsa(byte[] input) {
            byte[] result = null;
            try {
                // The key is decoded and deserialized again on every call, and a bad Base64
                // constant throws inside this try, so it also ends in a null return.
                Key publicKey = getKeyFromBase64(PP_KEY);
                // If no provider named "BC" is registered, this throws NoSuchProviderException,
                // which the catch below turns into a null result.
                Cipher cipher = Cipher.getInstance(CRYPTO_ALGORITHMS, "BC");
                cipher.init(Cipher.ENCRYPT_MODE, (PublicKey) publicKey);
                result = cipher.doFinal(input);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * keyFilePath is opened through AssetManager, so it is a path inside the app's assets; an
         * unreadable file gives a null key, init then throws, and the method returns null.
         */
        public static byte[] decryptRsa(Context context, String keyFilePath, byte[] cipherInput) {
            byte[] result = null;
            try {
                Key privateKey = getKeyFromFile(context, keyFilePath);
                Cipher cipher = Cipher.getInstance(CRYPTO_ALGORITHMS);
                cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) privateKey);
                result = cipher.doFinal(cipherInput);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    public static class AES {
        public static byte[] encrypt(final byte[] text, final Key key) throws Exception {
            // Only the algorithm name is given, so mode and padding are the provider defaults, and
            // encrypt and decrypt must resolve the same way for a round trip to work.
            Cipher cipher = Cipher.getInstance("AES");
            // No IV or parameters are passed, so the output depends only on the key and the
            // provider's defaults.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            return cipher.doFinal(text);
        }

        public static byte[] decrypt(final byte[] encrypted, final Key key) throws Exception {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);

            return cipher.doFinal(encrypted);
        }

        public static Key generateRandomKey() throws Exception {
            KeyGenerator kGen = KeyGenerator.getInstance("AES");
            // Each call makes a fresh 128-bit key, and the caller must keep it because nothing
            // here stores it for decrypt.
            kGen.init(128);

            return kGen.generateKey();
        }
    }

    public static String getMd5(String str) {
        String md5 = null;
        try {
            java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, and a null str throws
            // NullPointerException, which this catch does not handle.
            byte[] array = md.digest(str.getBytes());
            // BigInteger with signum 1 reads the digest as a positive number, and toString(16)
            // drops leading zeros, so a digest starting with byte 0x0a yields only 31 characters
            // before padding.
            md5 = new java.math.BigInteger(1, array).toString(16);
            // Left-pads to the fixed 32 hex characters of a 16-byte MD5 digest.
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            logger.e("MD5 failed : %s", e, str);
        }

        return md5;
    }

    public static String getSha256(String input) {
        String hex = null;
        try {
            MessageDigest sh = MessageDigest.getInstance("SHA-256");
            sh.update(input.getBytes());
            byte byteData[] = sh.digest();

            //convert the byte to hex format
            StringBuilder sb = new StringBuilder();
            // Adding 0x100 makes each value three hex digits and substring(1) keeps the last two,
            // so byte 0x0a gives 0x10a, then "10a", then "0a".
            for (int i = 0; i < byteData.length; i++)
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            hex = sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            logger.e("SHA-256 failed : %s", e, input);
        }
        return hex;
    }

    public static String generateTimestampHash(long timeStamp, String appSignature) {
        String hashKey = null;
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA1");
            digest.reset();

            // The decimal timestamp is joined to the signature before hashing, so 1700000000 and
            // "abc" hash "1700000000abc", and a null signature is appended as "null".
            byte[] output = digest.digest((Long.toString(timeStamp) + appSignature).getBytes());
            StringBuilder hexString = new StringBuilder();

            for (byte aData : output) {
                // "%02x" keeps leading zeros, so the 20-byte SHA-1 digest always becomes 40 hex
                // characters.
                hexString.append(String.format("%02x", (aData & 0xff)));
            }

            hashKey = hexString.toString();
        } catch (Exception e) {
            // Any failure is logged without the exception, and the method returns null.
            logger.e("generateTimestampHash");
        }

        return hashKey;
    }

    private static Key getKeyFromFile(Context context, String keyFilePath) {
        AssetManager am = context.getAssets();
        Key key = null;
        ObjectInputStream inputStream = null;
        try {
            inputStream = new ObjectInputStream(am.open(keyFilePath));
            // A stream whose object is not a Key fails this cast, and that is caught as well, so
            // the method returns null.
            key = (Key) inputStream.readObject();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            PPStreamUtil.closeQuietly(inputStream);
        }

        return key;
    }

    private static Key getKeyFromBase64(String keyBase64) {
        // Decoding runs outside the try, so malformed Base64 throws IllegalArgumentException to
        // the caller instead of returning null.
        byte[] ppKeybyte = Base64.decode(keyBase64, Base64.NO_WRAP);
        Key key = null;
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(ppKeybyte);
            ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
            key = (Key) objectInputStream.readObject();
            PPStreamUtil.closeQuietly(inputStream);

        } catch (Exception e) {
            e.printStackTrace();
            PPStreamUtil.closeQuietly(inputStream);
        }

        return key;
    }
}
