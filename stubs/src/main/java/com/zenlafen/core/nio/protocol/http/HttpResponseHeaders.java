/* Stand-in for the host's HttpResponseHeaders (see README): a status line and header lines. */
package com.zenlafen.core.nio.protocol.http;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HttpResponseHeaders
{
    private HttpResponseCode m_responseCode = null;
    private final List<HttpResponseHeader> m_headers = new ArrayList<HttpResponseHeader>();

    public void addResponseCode(HttpResponseCode responseCode)
    {
        m_responseCode = responseCode;
    }

    public HttpResponseCode getResponseCode()
    {
        return m_responseCode;
    }

    public void addHeader(HttpResponseHeader header)
    {
        m_headers.add(header);
    }

    /** The status line, then each header line, each ending in CRLF. */
    public byte[] toBytes()
    {
        StringBuilder sb = new StringBuilder();
        if (m_responseCode != null)
        {
            sb.append(m_responseCode).append("\r\n");
        }
        for (HttpResponseHeader header : m_headers)
        {
            sb.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
