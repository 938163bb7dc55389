/*
 * Receives what Activity forwards: newly added activity and context attributes, results from fail,
 * failException and cancel, the close from finish, and thread attach and detach calls.
 */
package com.elverel.art;

import java.util.Map;

/**
 * Proxy that receives an activity's attribute, result and thread events.
 */
public interface IActivityContextProxy
{
    void putActivityAttributes(final Map<String, String> activityAttributes);
    void putContextAttributes(final Map<String, String> contextAttributes);
    void fail(final String resultCode, final Map<String, String> resultValues);
    void failException(final String exceptionTypeName, final String exceptionMessage);
    void cancel(final Map<String, String> resultValues);
    void close();
    void attachToThread();
    void detachFromThread();
}
