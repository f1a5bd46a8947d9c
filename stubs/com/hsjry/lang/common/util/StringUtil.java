// Stand-in for the maker's com.hsjry.lang library, which cannot be had: written from how
// lang-brave calls it.
package com.hsjry.lang.common.util;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    public static boolean isNotEmpty(String str) {
        return StringUtils.isNotEmpty(str);
    }
}
