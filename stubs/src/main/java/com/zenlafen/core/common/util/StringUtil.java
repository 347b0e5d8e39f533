/* Stand-in for the host's StringUtil (see README). */
package com.zenlafen.core.common.util;

public class StringUtil
{
    private StringUtil() {}

    /** True for a non-empty string of digits only. */
    public static boolean isNumeric(String value)
    {
        return value != null && value.matches("[0-9]+");
    }
}
