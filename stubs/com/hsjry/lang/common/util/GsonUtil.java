// Stand-in for the maker's com.hsjry.lang library, which cannot be had: written from how
// lang-brave calls it.
package com.hsjry.lang.common.util;

import com.google.gson.Gson;

public class GsonUtil {

    private static final Gson GSON = new Gson();

    /**
     * The object as JSON, for a log line.
     */
    public static String objToStrForLog(Object obj) {
        return GSON.toJson(obj);
    }
}
