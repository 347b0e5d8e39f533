/* Stand-in for the host's ZenlaFenContext (see README): properties, machine info, services and the bus. */
package com.zenlafen.core.common.service;

import com.zenlafen.bus.service.Bus;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ZenlaFenContext
{
    private final Properties m_properties;
    private final ServiceContext m_serviceContext = new ServiceContext();
    private final MachineInfo m_machineInfo = new MachineInfo();
    private final Bus m_bus = new Bus();

    public ZenlaFenContext(Properties properties)
    {
        m_properties = properties;
    }

    public String getProperty(String name)
    {
        return m_properties.getProperty(name);
    }

    public void setProperty(String name, String value)
    {
        m_properties.setProperty(name, value);
    }

    public MachineInfo getMachineInfo()
    {
        return m_machineInfo;
    }

    public ServiceContext serviceContext()
    {
        return m_serviceContext;
    }

    public Bus getBus()
    {
        return m_bus;
    }

    /** Set by the property com.zenlafen.system.bus.connect. */
    public boolean doConnectToBus()
    {
        return Boolean.parseBoolean(getProperty("com.zenlafen.system.bus.connect"));
    }

    /** The application types named in com.zenlafen.system.supported, comma separated. */
    public List<String> getSupported()
    {
        return Arrays.asList(getProperty("com.zenlafen.system.supported").split(","));
    }

    public class MachineInfo
    {
        /** "ec2", "simulate-ec2" or "local", from com.zenlafen.system.machine.type. */
        public String getMachineType()
        {
            return getProperty("com.zenlafen.system.machine.type");
        }

        public String getPrivateHostName()
        {
            try
            {
                return InetAddress.getLocalHost().getHostName();
            }
            catch (Exception e)
            {
                return "localhost";
            }
        }

        public int getDefaultPort()
        {
            return Integer.parseInt(getProperty("com.zenlafen.system.port"));
        }
    }

    public static class ServiceContext
    {
        private final Map<String, Object> m_services = new ConcurrentHashMap<String, Object>();

        public void register(String name, Object service)
        {
            m_services.put(name, service);
        }

        public Object getService(String name)
        {
            return m_services.get(name);
        }
    }
}
