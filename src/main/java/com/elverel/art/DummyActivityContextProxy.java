/*
 * Gives Activity a proxy whose every method is empty, so the attribute, result, close and thread
 * calls that Activity forwards are accepted and dropped. ActivityProxyNullFactory returns it,
 * letting Activity run its forwarding path unchanged when no real proxy is configured.
 */
package com.elverel.art;

import java.util.Map;

/**
 * A context proxy that does nothing.
 */
class DummyActivityContextProxy implements IActivityContextProxy
{
    @Override
    public void putActivityAttributes(final Map<String, String> activityAttributes)
    {
    }

    @Override
    public void putContextAttributes(final Map<String, String> contextAttributes)
    {
    }

    @Override
    public void fail(final String resultCode, final Map<String, String> resultValues)
    {
    }

    @Override
    public void failException(final String exceptionTypeName, final String exceptionMessage)
    {
    }

    @Override
    public void cancel(final Map<String, String> resultValues)
    {
    }

    @Override
    public void close()
    {
    }

    @Override
    public void attachToThread()
    {
    }

    @Override
    public void detachFromThread()
    {
    }
}
