/*
 * Hashes text with MD5 or SHA-512 and returns lowercase hex; the salted variants also put the salt
 * in front of the text and rehash the result many times (512 for MD5, 1024 for SHA-512).
 */
package com.garnolio.security.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.StringUtils;

public class Digest {

    public static String md5(String text) {
        return digest("MD5", 0, text, null);
    }

    public static String md5(String text, String salt) {
        return digest("MD5", 512, text, salt);
    }

    public static String sha512(String text) {
        return digest("SHA-512", 0, text, null);
    }

    public static String sha512(String text, String salt) {
        return digest("SHA-512", 1024, text, salt);
    }

    private static String digest(String algorithm, int iterations, String text, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            if (StringUtils.isNotBlank(salt)) {
                // The salt is fed before the text, so the first hash covers salt followed by text;
                // a blank salt is skipped.
                digest.update(salt.getBytes());
            }
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // across machines.
            byte[] bytes = digest.digest(text.getBytes());
            // Each round hashes the previous digest; sha512 with a salt runs 1 + 1024 digests in
            // total.
            for (int i = 0; i < iterations; i++) {
                bytes = digest.digest(bytes);
            }
            // The positive BigInteger drops leading zero bytes, so the hex can be shorter than 32
            // (MD5) or 128 (SHA-512) characters.
            return new BigInteger(1, bytes).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the algorithm is unavailable, giving an empty string.
        return "";
    }

}
