/*
 * Stand-in for the host's SerializerFactory (see README): a JSON serializer that writes an object as
 * ["<class name>", <object>] with Jackson, so that deserialize can give back an object of that class.
 */
package com.zenlafen.core.common.serializer;

import com.zenlafen.core.common.interfaces.ISerializer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class SerializerFactory
{
    private SerializerFactory() {}

    /** The serializer for a JSON content type, null for any other. */
    public static ISerializer get(String contentType)
    {
        return contentType != null && contentType.startsWith("application/json") ? new JsonSerializer() : null;
    }

    private static class JsonSerializer implements ISerializer
    {
        private final ObjectMapper m_mapper = new ObjectMapper();

        public String serialize(Object object) throws Exception
        {
            return m_mapper.writeValueAsString(new Object[] { object.getClass().getName(), object });
        }

        public Object deserialize(String text) throws Exception
        {
            JsonNode node = m_mapper.readTree(text);
            return m_mapper.readValue(node.get(1), Class.forName(node.get(0).getTextValue()));
        }
    }
}
