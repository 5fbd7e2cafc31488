/*
 * Process-wide static map; ScreenOffService stores its filtered gravity here so the value outlives
 * each service instance.
 */
package com.obvitor.pick2wake;

import java.util.HashMap;

public class GlobalValues {

    private static HashMap<String, Object> values = new HashMap<>();

    public static void putValue(String key, Object value) {
        values.put(key, value);
    }

    public static Object getValue(String key) {
        return values.get(key);
    }
}
