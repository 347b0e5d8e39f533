/* Stand-in for the host's PropertiesUtil (see README). */
package com.zenlafen.core.common.util;

public class PropertiesUtil
{
    private PropertiesUtil() {}

    /** The value as an int, or the default when it is null or not a number. */
    public static int getInt(int defaultValue, String value)
    {
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }
}
