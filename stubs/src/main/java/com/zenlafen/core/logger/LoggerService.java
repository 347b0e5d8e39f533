/* Stand-in for the host's logger service (see README): named loggers with their targets. */
package com.zenlafen.core.logger;

import com.zenlafen.core.common.interfaces.ILoggerService;
import com.zenlafen.core.common.service.LOGGER;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoggerService implements ILoggerService
{
    private static final String CLASS_NAME = LoggerService.class.getName();

    private final Map<String, List<String>> m_loggers = Collections.synchronizedMap(new HashMap<String, List<String>>());

    public void register(String name, List<String> targets)
    {
        LOGGER.info(CLASS_NAME, "logger[" + name + "] targets" + targets);
        m_loggers.put(name, targets);
    }

    public void unregister(String name)
    {
        m_loggers.remove(name);
    }

    /** The targets of a registered logger, null when there is none. */
    public List<String> getTargets(String name)
    {
        return m_loggers.get(name);
    }
}
