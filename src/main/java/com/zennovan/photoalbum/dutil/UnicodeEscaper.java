package com.zennovan.photoalbum.dutil;

/**
 * Writes every non-ASCII character (and the backslash) of user text as a \\uXXXX escape, as the
 * server expects it.
 */
public class UnicodeEscaper {
    public static String escapeUnicode(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x80 && c != '\\') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
