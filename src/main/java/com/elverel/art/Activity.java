/*
 * Tracks one traced unit of work from construction to finish. The constructor builds its
 * ActivityContext, either continuing a sponsor's trace one level deeper or starting a new trace.
 * It then reports the start and asks a factory for a context proxy. Attribute, result and
 * activation calls update local state first and then forward to that proxy, logging and swallowing
 * proxy exceptions. finish, or close through AutoCloseable, reports the end, closes the proxy and
 * marks the activity finished, after which the mutating calls return without effect.
 */
package com.elverel.art;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Activity implements IActivity
{
    private final Instant m_startTime;
    /**
     * Receives the begin event from the constructor and the end event from finish; with
     * ActivityTracer as reporter, the end report also removes this activity from the thread when
     * it is the current one.
     */
    private final IActivityReporter m_activityReporter;
    private final Map<String, String> m_attributes;
    private final ActivityContext m_activityContext;
    /**
     * Empty until fail, cancel or failException sets it; the last of these calls made before
     * finish wins.
     */
    private String m_resultCode = "";
    /**
     * Accumulates across fail and cancel calls; this class only adds entries, so a later call
     * overwrites just the keys it repeats.
     */
    private final Map<String, String> m_resultValues = new HashMap<>();
    /**
     * Set only at the very end of finish, so the end report and the proxy close still run against
     * a live activity; afterwards the mutators return early.
     */
    private boolean m_isFinished = false;
    /**
     * Stays null if the factory throws, which is why each forwarding call checks it first.
     */
    private IActivityContextProxy m_activityContextProxy = null;
    /**
     * Logs the proxy exceptions this class catches instead of rethrowing them.
     */
    private final Logger m_logger = LoggerFactory.getLogger( this.getClass() );

    /**
     * Construct an activity that forwards nothing to a context proxy.
     * @param activityReporter which reporter to use to report begin and end of the activity.
     * @param builder initializer data for the activity.
     */
    Activity(final IActivityReporter activityReporter, final ActivityBuilder builder)
    {
        // Delegates with ActivityProxyNullFactory, whose proxy ignores every call, so the
        // forwarding paths run but have no effect.
        this(activityReporter, new ActivityProxyNullFactory(), builder);
    }

    /**
     * Construct an activity.
     * @param activityReporter The reporter to emit the begin and end events to.
     * @param activityProxyFactory A Factory to provide the context proxy of the activity.
     * @param builder initializer data for the activity.
     */
    Activity(final IActivityReporter activityReporter,
             final IActivityProxyFactory activityProxyFactory,
             final ActivityBuilder builder)
    {
        // Taken before any other setup, so the start time covers context creation, the begin
        // report and proxy creation.
        m_startTime = Instant.now();

        m_activityReporter = activityReporter;

        final String activityName = builder.getActivityName();

        // The builder's own map is kept rather than copied, so later addActivityAttributes calls
        // write into it; getActivityAttributes hands out copies.
        m_attributes = builder.getActivityAttributes();

        ActivityContext sponsorContext = builder.getSponsorContext();
        // This is the builder's own map: putAll below writes the sponsor's attributes into it, and
        // the new context keeps it as its baggage. When a key exists in both, the sponsor's value
        // wins, e.g. builder a=1 and sponsor a=2 give a=2.
        Map<String, String> contextAttributes = builder.getContextAttributes();
        // With a sponsor, the new context shares the sponsor's trace ID, records the sponsor's
        // activity ID as its sponsor ID and sits one level deeper, e.g. sponsor depth 2 gives
        // depth 3. Without one, its own activity ID serves as trace and sponsor ID at depth 0.
        if(sponsorContext != null)
        {
            // Sponsor context was provided.
            // Add its attributes to the contextAttributes map, and create a new ActivityContext

            // Add existing attributes to the context attributes.
            contextAttributes.putAll(sponsorContext.getAttributes());
            // Create a new activity context with a new generated context ID, using existing trace and sponsor IDs, and depth + 1.
            m_activityContext = new ActivityContext(activityName, 
                                                    sponsorContext.getTraceId(), 
                                                    sponsorContext.getActivityId(),
                                                    sponsorContext.getDepth() + 1,
                                                    contextAttributes);
        }
        else
        {
            // Sponsor context was NOT provided. Basically create a trace from scratch.
            m_activityContext = new ActivityContext(activityName, contextAttributes);
        }

        // Notify reporters
        m_activityReporter.reportActivityBegins(this);

        // The context must already be assigned by the begin report above, because DefaultReporter
        // reads the ID, name and context attributes from it. The proxy is created only after that
        // report.
        try
        {
            // Create the context proxy
            m_activityContextProxy = activityProxyFactory.createActivityContextProxy(activityName, 
                                                                                     m_activityContext, 
                                                                                     m_attributes);
        }
        catch(Exception e)
        {
            // On failure the proxy stays null and the activity still records everything locally;
            // only the exception's toString is logged, not its stack trace.
            m_logger.error("Constructor exception: " + e.toString());
            // Something went wrong, but we continue.
        }
    }
    

    /**
     * Parses the alternating key and value strings into a fresh map through ActivityUtils, then
     * goes through the map overload so storage and forwarding happen in one place.
     */
    @Override
    public void addActivityAttributes(final String... keysAndValues)
    {
        if(m_isFinished)
        {
            return;
        }
        HashMap<String, String> newAttributes = new HashMap<String, String>();
        ActivityUtils.addKeyValuesPairsToMap(newAttributes, keysAndValues);
        this.addActivityAttributes(newAttributes);
    }
    
    @Override
    public void addActivityAttributes(final Map<String, String> keyValuePairs)
    {
        if(m_isFinished)
        {
            return;
        }
        // Local attributes are updated before forwarding, so they are kept even if the proxy call
        // throws; existing keys are overwritten.
        m_attributes.putAll(keyValuePairs);

        // Forward to the proxy
        try
        {
            if(m_activityContextProxy != null)
            {
                // The proxy receives only the new pairs, not the merged attribute set.
                m_activityContextProxy.putActivityAttributes(keyValuePairs);
            }

        }
        catch(Exception e)
        {
            m_logger.error("addActivityAttributes exception: " + e.toString());
        }
    }

    /**
     * Per IActivity, this is meant for a thread other than the one that started the activity; it
     * forwards straight to the proxy.
     */
    @Override
    public void attachToThread()
    {
        if(m_activityContextProxy != null)
        {
            m_activityContextProxy.attachToThread();
        }
    }

    @Override
    public void detachFromThread()
    {
        if(m_activityContextProxy != null)
        {
            m_activityContextProxy.detachFromThread();
        }
    }

    @Override
    public Map<String, String> getActivityAttributes()
    {
        // Returns a copy, so callers cannot change the attributes without going through the
        // finished check.
        return new HashMap<>(m_attributes);
    }

    @Override
    public void addContextAttributes(final String... keysAndValues)
    {
        if(m_isFinished)
        {
            return;
        }
        Map<String, String> newMap = new HashMap<>();
        ActivityUtils.addKeyValuesPairsToMap(newMap, keysAndValues);
        this.addContextAttributes(newMap);
    }

    @Override
    public void addContextAttributes(final Map<String, String> keyValuePairs)
    {
        if(m_isFinished)
        {
            return;
        }
        // Merged into the context's baggage, which is the map the constructor took from the
        // builder, so getContextAttributes and the reporters see the new pairs.
        m_activityContext.addAttributes(keyValuePairs);

        try
        {
            if(m_activityContextProxy != null)
            {
                m_activityContextProxy.putContextAttributes(keyValuePairs);
            }
        }
        catch(Exception e)
        {
            m_logger.error("addContextAttributes exception: " + e.toString());
        }
    }

    @Override
    public Map<String, String> getContextAttributes()
    {
        // ActivityContext returns a copy of its baggage.
        return m_activityContext.getAttributes();
    }

    @Override
    public ActivityContext getActivityContext()
    {
        return m_activityContext;
    }

    @Override
    public Instant getStartTime()
    {
        return m_startTime;
    }

    @Override
    public String getResultCode()
    {
        return m_resultCode;
    }

    @Override
    public Map<String, String> getResultValues()
    {
        return new HashMap<>(m_resultValues);
    }

    @Override
    public String getId()
    {
        // The activity's ID is its context's activity ID, derived from a random UUID when the
        // context was built.
        return m_activityContext.getActivityId();
    }

    @Override
    public void failException(final Exception e)
    {
        if(m_isFinished)
        {
            return;
        }
        // Capture result
        m_resultCode = "exception";
        // Only the simple class name is recorded, e.g. an IllegalStateException with message bad
        // gives exception-type=IllegalStateException and exception-msg=bad.
        String exceptionType = e.getClass().getSimpleName();
        String exceptionMessage = e.getMessage();
        m_resultValues.put("exception-type", exceptionType);
        // A null message is stored as an empty string in the result values, while the proxy below
        // still receives the raw, possibly null, message.
        m_resultValues.put("exception-msg", ((null != exceptionMessage) ? exceptionMessage : ""));

        try
        {
            if(m_activityContextProxy != null)
            {
                m_activityContextProxy.failException(exceptionType, exceptionMessage);
            }
        }
        catch(Exception ex)
        {
            m_logger.error("failException exception: " + ex.toString());
        }
    }

    @Override
    public void cancel(final String... rvs)
    {
        if(m_isFinished)
        {
            return;
        }
        m_resultCode = "canceled";
        // Cancel values are added to any values set by earlier fail calls rather than replacing
        // them.
        ActivityUtils.addKeyValuesPairsToMap(m_resultValues, rvs);

        try
        {
            if(m_activityContextProxy != null)
            {
                // The proxy gets the whole result map, including values from earlier calls, not
                // only the ones passed here.
                m_activityContextProxy.cancel(m_resultValues);
            }
        }
        catch(Exception e)
        {
            m_logger.error("cancel exception: " + e.toString());
        }
    }

    @Override
    public void fail(final String resultCode, final String... resultValues)
    {
        if(m_isFinished)
        {
            return;
        }
        // Overwrites any earlier result code, including canceled or exception.
        m_resultCode = resultCode;
        ActivityUtils.addKeyValuesPairsToMap(m_resultValues, resultValues);

        // Forward to the proxy
        try
        {
            if(m_activityContextProxy != null)
            {
                m_activityContextProxy.fail(resultCode, m_resultValues);
            }
        }
        catch(Exception e)
        {
            m_logger.error("fail exception: " + e.toString());
        }
    }

    @Override
    public void close()
    {
        // Lets the activity be used in try-with-resources; repeated calls are harmless because
        // finish returns early once finished.
        this.finish();
    }

    @Override
    public void finish()
    {
        if(m_isFinished)
        {
            return;
        }
        
        // Notify reporters
        m_activityReporter.reportActivityEnds(this);

        // Let go of proxy.
        // Calls remaining to this Activity will NOT fail but wont do anything
        try 
        {
            // With ActivityTracer as reporter and this as the thread's current activity, the end
            // report above has already called onDeactivate, so the proxy is detached from the
            // thread before it is closed here.
            if(m_activityContextProxy != null)
            {
                m_activityContextProxy.close();
            }
        }
        catch (Exception e)
        {
            m_logger.error("finish exception: " + e.toString());
        }
        // Set even when closing the proxy failed, so a second finish does not report the end
        // again.
        m_isFinished = true;
    }

    @Override
    public boolean isNullActivity()
    {
        // ActivityTracer treats an activity that returns false here as in progress on its thread.
        return false;
    }

    /**
     * Called by ActivityTracer.activateActivity right after it stores this activity on the thread;
     * proxy exceptions are logged and swallowed.
     */
    @Override
    public void onActivate() 
    {
        try
        {
            if(m_activityContextProxy != null)
            {
                m_activityContextProxy.attachToThread();
            }
        }
        catch(Exception e)
        {
            m_logger.error("onActivate exception: " + e.toString());
        }
    }

    /**
     * Called by ActivityTracer.deactivateActivity only while this is the thread's current
     * activity, just before the thread slot is reset to the null activity.
     */
    @Override
    public void onDeactivate()
    {
        try
        {
            if(m_activityContextProxy != null)
            {
                m_activityContextProxy.detachFromThread();
            }
        }
        catch(Exception e)
        {
            m_logger.error("onDeactivate exception: " + e.toString());
        }
    }
}
