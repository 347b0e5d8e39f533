/* Stand-in for the host's response publisher (see README): writes one response to the connection and closes it. */
package com.zenlafen.core.nio.service;

import com.zenlafen.core.common.model.ByteResponse;
import com.zenlafen.core.common.service.LOGGER;

import java.io.IOException;
import java.io.OutputStream;

public class Publisher
{
    private static final String CLASS_NAME = Publisher.class.getName();

    private final OutputStream m_out;
    private String m_responseCode = null;

    public Publisher(OutputStream out)
    {
        m_out = out;
    }

    public void setResponseCode(String responseCode)
    {
        m_responseCode = responseCode;
    }

    public void publish(ByteResponse response)
    {
        try (OutputStream out = m_out)
        {
            out.write(response.getBytes());
            out.flush();
            LOGGER.info(CLASS_NAME, "published code[" + m_responseCode + "] bytes[" + response.getBytes().length + "]");
        }
        catch (IOException e)
        {
            LOGGER.logStackTrace(e);
        }
    }
}
