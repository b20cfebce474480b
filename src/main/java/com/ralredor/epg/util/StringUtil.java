/*
 * fromCodes is a STAND-IN: the code hides some of its own strings as character codes, and this
 * project decodes none of them.
 */
package com.ralredor.epg.util;

import java.util.Arrays;

public class StringUtil {

    /**
     * Null counts as empty, so callers need no null check first.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Returns the codes as written, e.g. "[99, 110]", which no channel URL starts with.
     */
    public static String fromCodes(int... codes) {
        // Null codes give the text "null".
        return Arrays.toString(codes);
    }
}
