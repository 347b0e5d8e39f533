/* Stand-in for the host's ByteResponse (see README): the bytes of one whole HTTP response. */
package com.zenlafen.core.common.model;

public class ByteResponse
{
    private final byte[] m_bytes;

    public ByteResponse(byte[] bytes)
    {
        m_bytes = bytes;
    }

    public byte[] getBytes()
    {
        return m_bytes;
    }
}
