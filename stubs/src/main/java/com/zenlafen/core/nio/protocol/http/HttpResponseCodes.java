/* Stand-in for the host's HttpResponseCodes (see README). */
package com.zenlafen.core.nio.protocol.http;

import java.util.HashMap;
import java.util.Map;

public class HttpResponseCodes
{
    private static final Map<String, HttpResponseCode> CODES = new HashMap<String, HttpResponseCode>();

    static
    {
        String[] codes = { "200", "OK", "302", "Found", "304", "Not Modified", "400", "Bad Request", "403", "Forbidden",
                "404", "Not Found", "500", "Internal Server Error", "503", "Service Unavailable" };
        for (int ix = 0; ix < codes.length; ix += 2)
        {
            CODES.put(codes[ix], new HttpResponseCode(codes[ix], codes[ix + 1]));
        }
    }

    private HttpResponseCodes() {}

    /** Null for a code that is not in the table. */
    public static HttpResponseCode getHttpResponseCode(String code)
    {
        return CODES.get(code);
    }
}
