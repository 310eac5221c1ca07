package com.zennovan.photoalbum.pay;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests as used to sign WeChat Pay v2 requests. */
public class HashUtil {

    /** Lowercase hex MD5 of the bytes. */
    public static String hash(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // & 0xff makes each byte unsigned, so it always gives two hex digits, e.g. -1
                // gives "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }
}
