/* Stand-in for the host's LOGGER (see README): writes each line to standard output. */
package com.zenlafen.core.common.service;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LOGGER
{
    private LOGGER() {}

    public static void info(String className, String message)
    {
        log("INFO", className, message);
    }

    public static void forceInfo(String className, String message)
    {
        log("INFO", className, message);
    }

    public static void trace(String className, String message)
    {
        log("TRACE", className, message);
    }

    public static void warn(String className, String message)
    {
        log("WARN", className, message);
    }

    public static void error(String className, String message)
    {
        log("ERROR", className, message);
    }

    public static void logStackTrace(Throwable t)
    {
        StringWriter stackTrace = new StringWriter();
        t.printStackTrace(new PrintWriter(stackTrace));
        log("ERROR", "stacktrace", stackTrace.toString());
    }

    private static void log(String level, String className, String message)
    {
        System.out.println(level + " [" + className + "] " + message);
    }
}
