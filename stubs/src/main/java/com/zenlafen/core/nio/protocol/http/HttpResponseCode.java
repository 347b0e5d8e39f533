/* Stand-in for the host's HttpResponseCode (see README). */
package com.zenlafen.core.nio.protocol.http;

public class HttpResponseCode
{
    private final String m_code;
    private final String m_reason;

    public HttpResponseCode(String code, String reason)
    {
        m_code = code;
        m_reason = reason;
    }

    public String getCode()
    {
        return m_code;
    }

    /** The status line, for example "HTTP/1.1 404 Not Found". */
    public String toString()
    {
        return "HTTP/1.1 " + m_code + " " + m_reason;
    }
}
