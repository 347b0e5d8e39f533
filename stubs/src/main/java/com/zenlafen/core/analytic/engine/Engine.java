/*
 * Stand-in for the host's analytics engine (see README): collection is off unless the system property
 * com.zenlafen.analytic.collect is true; each record is written as a line to the file named by
 * com.zenlafen.analytic.file, by default analytics.log in the deploy directory.
 */
package com.zenlafen.core.analytic.engine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Engine
{
    public static boolean DO_COLLECT = Boolean.getBoolean("com.zenlafen.analytic.collect");
    public static final String PRIVATE_HOST = System.getProperty("com.zenlafen.analytic.host", "127.0.0.1");
    public static final String FFVS_ID = System.getProperty("com.zenlafen.analytic.ffvs", "ffvs");
    public static final String ENGINE_ID = System.getProperty("com.zenlafen.analytic.engine", "engine");

    private static final Engine INSTANCE = new Engine();

    private Engine() {}

    public static Engine instance()
    {
        return INSTANCE;
    }

    public RecordWriter getWriter()
    {
        return new RecordWriter();
    }

    public static class RecordWriter
    {
        public void write(String record) throws IOException
        {
            File file = new File(System.getProperty("com.zenlafen.analytic.file",
                    System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "analytics.log"));
            synchronized (Engine.class)
            {
                try (Writer writer = new FileWriter(file, true))
                {
                    writer.write(record + System.lineSeparator());
                }
            }
        }
    }
}
