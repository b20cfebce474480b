/*
 * STAND-IN: the code hides some of its own strings (request URLs and a key) as cipher text, and
 * this project decodes none of them. decrypt hands its argument back as given.
 */
package com.ralredor.epg.util;

public class StringCipher {

    /**
     * A null argument gives null.
     */
    public static String decrypt(String text) {
        return text;
    }
}
