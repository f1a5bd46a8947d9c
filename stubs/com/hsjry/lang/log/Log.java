// Stand-in for the maker's com.hsjry.lang library, which cannot be had: written from how
// lang-brave calls it.
package com.hsjry.lang.log;

import org.slf4j.Logger;

/**
 * A logger taking {} arguments, handed on to slf4j.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... arguments) {
        logger.info(format, arguments);
    }

    public void debug(String format, Object... arguments) {
        logger.debug(format, arguments);
    }
}
