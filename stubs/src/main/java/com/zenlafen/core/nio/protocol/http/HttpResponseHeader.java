/* Stand-in for the host's HttpResponseHeader (see README). */
package com.zenlafen.core.nio.protocol.http;

public class HttpResponseHeader
{
    private final String m_name;
    private final String m_value;

    public HttpResponseHeader(String name, String value)
    {
        m_name = name;
        m_value = value;
    }

    public String getName()
    {
        return m_name;
    }

    public String getValue()
    {
        return m_value;
    }
}
