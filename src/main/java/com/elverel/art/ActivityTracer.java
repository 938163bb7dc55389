package com.elverel.art;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the current activity per thread and reports begin and end. The configuration is static and
 * shared by all users.
 */
public final class ActivityTracer implements IActivityReporter
{
    /**
     * Initializer class used to initialize the singleton instance.
     */
    static class SingletonInstance
    {
        /**
         * Class initialization creates this instance on the first instance() call, and the JVM
         * makes that creation thread-safe.
         */
        private static final ActivityTracer INSTANCE = new ActivityTracer();
    }

    /**
     * Replaced as a whole by configure. Builders and checks read it at the time they run.
     */
    private static Configuration s_configuration = new Configuration();
    public static class Configuration
    {
        public boolean logActivities = false;
        public boolean disableArtJava = false;
        public IActivityProxyFactory activityProxyFactory = new ActivityProxyNullFactory();
    }
    
    static Configuration getConfiguration()
    {
        return s_configuration;
    }

    private static final IActivity NULL_ACTIVITY = new NullActivity();
    /**
     * Starts each thread with the null activity rather than null, so get() never returns null.
     */
    private final ThreadLocal<IActivity> m_activity = ThreadLocal.withInitial(() -> NULL_ACTIVITY);
    private final Logger m_logger = LoggerFactory.getLogger(this.getClass());
    private IActivityReporter m_reporter = new IActivityReporter.NullReporter();
    private final Extractor m_extractor = new Extractor();

    /**
     * Create a new instance of ActivityTracer.
     */
    ActivityTracer()
    {
    }

    /**
     * Return the singleton instance.
     * @return the singleton instance.
     */
    public static ActivityTracer instance()
    {
        return SingletonInstance.INSTANCE;
    }

    public static ActivityTracer configure(final Configuration configuration)
    {
        // Stored before the disabled check, so disabling takes effect while the previous reporter
        // stays in place.
        s_configuration = configuration;
        final ActivityTracer tracer = ActivityTracer.instance();

        if(s_configuration.disableArtJava)
        {
            return tracer;
        }

        if(s_configuration.logActivities)
        {
            tracer.m_reporter = new IActivityReporter.DefaultReporter(tracer.m_logger);
        }
        else
        {
            tracer.m_reporter = new IActivityReporter.NullReporter();
        }

        return tracer;
    }


    /**
     * This method returns an activity builder that needs to be triggered via buildAnd...Activity to actually start the activity.
     * @param activityName the name of the activity
     * @return A newly configured ActivityBuilder object.
     */
    public ActivityBuilder getActivityBuilder(final String activityName)
    {
        return new ActivityBuilder(activityName, this);
    }
    
    /**
     * This is the method called by the ActivityBuilder to store and return the activity from the thread. 
     * @param builder An ActivityBuilder that contains all information necessary to start the activity.
     * @return The newly started and stored activity.
     */
    IActivity startActivity(final ActivityBuilder builder)
    {
        if(s_configuration.disableArtJava)
        {
            return NULL_ACTIVITY;
        }

        // The constructor reports the begin. Activation then replaces this thread's current
        // activity without calling onDeactivate on the previous one.
        activateActivity(new Activity(this, s_configuration.activityProxyFactory, builder));
        return m_activity.get();
    }

    /**
     * Return the currently active activity we are tracing on this thread
     * or a Null Activity object if there is currently no active activity
     * @return the currently active activity we are tracing on this thread
     */
    public IActivity getActiveActivityOrNoOp()
    {
        if(s_configuration.disableArtJava)
        {
            return NULL_ACTIVITY;
        }

        return this.isInProgress() ? m_activity.get() : NULL_ACTIVITY;
    }

    /**
     * Get the currently active activity we are tracing on this thread.
     * @return the currently active activity we are tracing on this thread or an empty optional if there is no activity in progress.
     */
    public Optional<IActivity> getActiveActivity()
    {
        if(s_configuration.disableArtJava)
        {
            // When disabled, this returns a present null activity, never an empty Optional.
            return Optional.ofNullable(NULL_ACTIVITY);
        }

        return Optional.ofNullable(this.isInProgress() ? m_activity.get() : null);
    }

    /**
     * Given a carrier object, extract the activity context headers. If the headers are not present or are malformed
     * an empty optional is returned.
     * @param carrier an object containing baggage items.
     * @return an optional containing the extracted ActivityContext, or an empty optional if properly formed headers were not found.
     */
    public Optional<ActivityContext> extractContext(final ICarrier carrier)
    {
        return m_extractor.extractContext(carrier);
    }

    @Override
    public void reportActivityBegins(IActivity activity)
    {
        if(s_configuration.disableArtJava)
        {
            return;
        }

        // Notify the reporter
        m_reporter.reportActivityBegins(activity);
    }

    @Override
    public void reportActivityEnds(IActivity activity)
    {
        if(s_configuration.disableArtJava)
        {
            return;
        }

        // Always deactivate activity. This is a safeguard to always deactivate, even if an activity isn't properly finished.
        deactivateActivity(activity);

        // Notify the reporter
        m_reporter.reportActivityEnds(activity);
    }

    /**
     * Activates the given activity and stores it in this threads storage.
     * @param newActivity The new activity to be activated.
     */
    public void activateActivity(IActivity newActivity)
    {
        if(this.isInProgress())
        {
            m_logger.debug("Deactivating " + m_activity.get().getId() + ", Activating " + newActivity.getId() + ".");
        }
        m_activity.set(newActivity);
        // Runs after set, so the proxy attaches while the activity is already the current one.
        m_activity.get().onActivate();
    }

    /**
     * Remove the activity in progress from this threads storage.
     * @param oldActivity An activity whose presence should be removed from this threads storage.
     */
    public void deactivateActivity(IActivity oldActivity)
    {
        // Only the given activity is deactivated; another activity current on this thread stays.
        if(this.isInProgress() && m_activity.get() == oldActivity)
        {
            m_activity.get().onDeactivate();
            m_activity.set(NULL_ACTIVITY);
        }
    }
    
    /**
     * 
     * @return True if activity stored on thread is in progress (not null).
     */
    private boolean isInProgress()
    {
        return !m_activity.get().isNullActivity();
    }


}
