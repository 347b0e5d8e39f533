/* Stand-in for the host's ApplicationClassLoader (see README): a URLClassLoader over the application's classes. */
package com.zenlafen.core.common.application;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class ApplicationClassLoader extends URLClassLoader
{
    /** Over the folder classes/ of the application at this path. */
    public ApplicationClassLoader(String applicationPath) throws MalformedURLException
    {
        super(new URL[] { new File(applicationPath, "classes").toURI().toURL() }, ApplicationClassLoader.class.getClassLoader());
    }

    public void add(URL url)
    {
        addURL(url);
    }
}
