/* Stand-in for the host's URLUtil (see README). */
package com.zenlafen.core.common.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class URLUtil
{
    private URLUtil() {}

    public static URL getUrl(File file)
    {
        try
        {
            return file.toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public static URL[] getUrls(List<File> files)
    {
        URL[] urls = new URL[files.size()];
        for (int ix = 0; ix < urls.length; ix++)
        {
            urls[ix] = getUrl(files.get(ix));
        }
        return urls;
    }
}
