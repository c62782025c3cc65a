/*
 * Reads a JVM system property, returning the given default when it is unset.
 */
package com.lanveria.utils;

public class ToteUtils {

    public static String getProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }
}
