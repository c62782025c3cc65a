package com.lanveria;

import java.util.HashMap;

/**
 * Named values: the data handed to a signer and the values of a loaded configuration.
 */
public class Tote extends HashMap<String, Object> {

    /**
     * The value under key when it is of the given type, else the default; the default "_null:"
     * stands for null.
     */
    public <T> T get(String key, T defaultValue, Class<T> type) {
        Object value = get(key);
        if (type.isInstance(value))
            return type.cast(value);
        return "_null:".equals(defaultValue) ? null : defaultValue;
    }
}
