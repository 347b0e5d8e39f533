/* Stand-in for the host's FileUtil (see README). */
package com.zenlafen.core.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil
{
    private FileUtil() {}

    public static void copyFile(File source, File target) throws IOException
    {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Deletes the folder with all it holds; a missing folder is left alone. */
    public static void deleteDirectory(File directory)
    {
        File[] files = directory.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                deleteDirectory(file);
            }
        }
        directory.delete();
    }
}
