package com.zennovan.photoalbum.dutil;

/**
 * Signs requests and replies: the lowercase hex MD5 of the parts, joined without a separator,
 * followed by the app's salt. The server checks request tokens with the same function, and the
 * app accepts a signed value (e.g. Available with its AvailableToken) only when it matches.
 * All names below are the same function.
 */
public class TokenUtils {
    private static final String SALT = "pa#7Qv2mZ";

    /**
     * Joined without a separator, so ("ab", "c") and ("a", "bc") give the same token. The order of
     * parts and the salt must match the server's.
     */
    public static String generateToken(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        sb.append(SALT);
        // Always 32 lowercase hex characters.
        return StringUtils.md5(sb.toString());
    }

    public static String sign(String... parts) {
        return generateToken(parts);
    }

    public static String createToken(String... parts) {
        return generateToken(parts);
    }

    public static String getToken(String... parts) {
        return generateToken(parts);
    }

    public static String makeToken(String... parts) {
        return generateToken(parts);
    }

    public static String generate(String... parts) {
        return generateToken(parts);
    }

    /**
     * The upload tokens are stored as the server issued them.
     */
    public static String processToken(String token) {
        // Returns its argument unchanged, null included.
        return token;
    }
}
