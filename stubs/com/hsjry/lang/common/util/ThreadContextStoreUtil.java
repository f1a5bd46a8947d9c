// Stand-in for the maker's com.hsjry.lang library, which cannot be had: written from how
// lang-brave calls it.
package com.hsjry.lang.common.util;

import org.slf4j.MDC;

/**
 * The per-thread context that log lines carry, kept in slf4j's MDC. A null value removes the key.
 */
public class ThreadContextStoreUtil {

    private static final ThreadContextStoreUtil INSTANCE = new ThreadContextStoreUtil();

    public static ThreadContextStoreUtil getInstance() {
        return INSTANCE;
    }

    public void set(String key, Object value) {
        if (value == null) {
            MDC.remove(key);
        } else {
            MDC.put(key, String.valueOf(value));
        }
    }
}
