// Stand-in for the maker's com.hsjry.lang library, which cannot be had: written from how
// lang-brave calls it.
package com.hsjry.lang.log;

import org.slf4j.LoggerFactory;

public class TenantLog {

    public static Log get(Class<?> clazz) {
        return new Log(LoggerFactory.getLogger(clazz));
    }
}
