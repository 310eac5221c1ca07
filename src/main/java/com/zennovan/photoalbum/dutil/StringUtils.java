package com.zennovan.photoalbum.dutil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    /**
     * Lowercase hex MD5 of the UTF-8 bytes.
     */
    public static String md5(String source) {
        try {
            // A null source throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // & 0xff keeps negative bytes to two digits, e.g. -1 becomes "ff". Sixteen bytes
                // give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Derives a preference key name from its plain name (one-way, always the same).
     */
    public static String encrypt(String name) {
        // Always "k" plus 32 hex characters. Changing the prefix would leave values stored under
        // the old key names unreachable.
        return "k" + md5("pref_" + name);
    }

    /**
     * A 32-character digest of the source.
     */
    public static String encode(String source) {
        return md5(source);
    }

    /**
     * A stable file name for the source.
     */
    public static String hash(String source) {
        return md5(source);
    }

    /**
     * Replaces the characters a file name cannot hold.
     */
    public static String sanitizeName(String name) {
        // Each character is replaced one for one, so the length stays the same. null gives "".
        return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Keeps only the characters that pass unchanged in a URL or form value.
     */
    public static String cleanUrl(String value) {
        // Characters are removed, not replaced, e.g. " a b/c " becomes "abc". null gives "".
        return value == null ? "" : value.trim().replaceAll("[^A-Za-z0-9._-]", "");
    }
}
