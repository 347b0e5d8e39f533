/* Stand-in for the host's interface of the same name (see README): only what the modules call. */
package com.zenlafen.core.common.interfaces;

public interface IBatchService
{
    void queue(IBatchAction action, IBatchCallback callback, Object payload);

    String schedule(String schedulePattern, IApplication application, ISchedulable task);

    void validateSchedule(String schedulePattern) throws Exception;

    void deschedule(String scheduleId);
}
