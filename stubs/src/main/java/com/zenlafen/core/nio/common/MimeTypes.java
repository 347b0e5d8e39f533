/* Stand-in for the host's MimeTypes (see README). */
package com.zenlafen.core.nio.common;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes
{
    private static final Map<String, String> TYPES = new HashMap<String, String>();

    static
    {
        String[] types = { "html", "text/html", "htm", "text/html", "css", "text/css", "js", "application/javascript",
                "json", "application/json", "txt", "text/plain", "xml", "application/xml", "png", "image/png",
                "gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg", "ico", "image/x-icon",
                "jar", "application/java-archive" };
        for (int ix = 0; ix < types.length; ix += 2)
        {
            TYPES.put(types[ix], types[ix + 1]);
        }
    }

    private MimeTypes() {}

    /** The type for a file extension, application/octet-stream when it is unknown. */
    public static String getContentType(String extension)
    {
        String type = TYPES.get(extension.toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }
}
