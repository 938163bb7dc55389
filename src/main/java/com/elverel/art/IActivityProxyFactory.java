package com.elverel.art;

import java.util.Map;

/**
 * This is a factory interface for creating context proxies for activities.
 */
public interface IActivityProxyFactory
{
    /**
     * Called once per activity, after its begin report. If it throws, the activity runs without a
     * proxy.
     */
    IActivityContextProxy  createActivityContextProxy(final String name, 
                                                      final ActivityContext currentContext,
                                                      final Map<String, String> activityAttributes);
}
