/* Stand-in for the host's VersionUtil (see README). */
package com.zenlafen.core.common.util;

import java.util.List;

public class VersionUtil
{
    private VersionUtil() {}

    /** Compares dotted versions part by part as numbers, so 0.10.0 is above 0.9.0; null for an empty list. */
    public static String getHighestVersion(List<String> versions)
    {
        String highest = null;
        for (String version : versions)
        {
            if (highest == null || compare(version, highest) > 0)
            {
                highest = version;
            }
        }
        return highest;
    }

    private static int compare(String a, String b)
    {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int ix = 0; ix < Math.max(as.length, bs.length); ix++)
        {
            int diff = Long.compare(part(as, ix), part(bs, ix));
            if (diff != 0)
            {
                return diff;
            }
        }
        return 0;
    }

    /** The leading digits of a part as a number, 0 when there are none. */
    private static long part(String[] parts, int ix)
    {
        String digits = ix < parts.length ? parts[ix].replaceAll("^([0-9]*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
