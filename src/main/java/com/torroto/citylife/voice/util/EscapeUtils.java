package com.torroto.citylife.voice.util;

/**
 * JavaScript's escape(): letters, digits and @*_+-./ stay, other characters below 256 become
 * %XX and the rest %uXXXX.
 */
public class EscapeUtils {

    public static String escape(String src) {
        StringBuilder sb = new StringBuilder(src.length() * 6);
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (Character.isLetterOrDigit(c) && c < 128 || "@*_+-./".indexOf(c) >= 0) {
                sb.append(c);
            } else if (c < 256) {
                sb.append(String.format("%%%02X", (int) c));
            } else {
                sb.append(String.format("%%u%04X", (int) c));
            }
        }
        return sb.toString();
    }
}
