package com.torroto.citylife.jpush;

/**
 * Helpers of the push messages.
 */
public class ExampleUtil {

    /**
     * True for null, empty or blank text.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
