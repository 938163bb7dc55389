/*
 * Supplies the default proxy for activities: it ignores the name, context and attributes and
 * returns a new DummyActivityContextProxy, whose methods all do nothing.
 */
package com.elverel.art;

import java.util.Map;

class ActivityProxyNullFactory implements IActivityProxyFactory
{
    @Override 
    public IActivityContextProxy createActivityContextProxy(final String name, 
                                                            final ActivityContext currentContext,
                                                            final Map<String, String> activityAttributes)
    {
        return new DummyActivityContextProxy();
    }
}
