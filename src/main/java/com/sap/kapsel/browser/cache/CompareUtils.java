/*
 * Both overloads handle a null left side themselves, then defer to the value's own equals.
 */
package com.sap.kapsel.browser.cache;

import java.util.Map;

/**
 * Null-safe comparisons of manifest contents: two nulls are equal, a null and a value are not.
 */
public class CompareUtils {

    /**
     * Map equality compares entries, so the order the keys were put in never matters.
     */
    public static boolean equals(Map<String, String> map1, Map<String, String> map2) {
        return (map1 == null) ? (map2 == null) : map1.equals(map2);
    }

    public static boolean equals(String text1, String text2) {
        return (text1 == null) ? (text2 == null) : text1.equals(text2);
    }
}
