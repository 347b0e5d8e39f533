/* Stand-in for the host's ZipUtil (see README). */
package com.zenlafen.core.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil
{
    private ZipUtil() {}

    /** The bytes of the first entry whose name is, or ends in /, the given name; null when there is none. */
    public static byte[] extractFile(File file, String name) throws IOException
    {
        try (ZipFile zipFile = new ZipFile(file))
        {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().equals(name) || entry.getName().endsWith("/" + name))
                {
                    try (InputStream is = zipFile.getInputStream(entry))
                    {
                        return is.readAllBytes();
                    }
                }
            }
        }
        return null;
    }
}
