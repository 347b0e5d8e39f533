/* Stand-in for the host's AnalyticRecord (see README): a record is its type and its fields, one text line. */
package com.zenlafen.core.analytic.common;

public class AnalyticRecord
{
    private AnalyticRecord() {}

    /** The fields joined by '|'. */
    public static String pack(String[] fields)
    {
        return String.join("|", fields);
    }

    public static String getRecord(short type, String packed)
    {
        return type + "|" + packed;
    }
}
