package com.elverel.art;

import java.util.HashMap;
import java.util.Map;

/**
 * The disabled flag is read once from the configuration current at construction. A later configure
 * does not affect builders that already exist.
 */
public final class ActivityBuilder
{
    private final ActivityTracer m_activityTracer;
    private final String m_activityName;
    private final Map<String, String> m_activityAttributes;
    private Map<String, String> m_contextAttributes;
    private ActivityContext m_sponsorContext;

    // Short-hand way to see if this ART Java is disabled, so we don't do all this work in the first place.
    private final boolean m_disabled = ActivityTracer.getConfiguration().disableArtJava;

    /**
     * 
     * @param activityName The name of this type of activity
     * @param activityTracer The ActivityTracer for which we are building this activity.
     */
    public ActivityBuilder(final String activityName, final ActivityTracer activityTracer)
    {
        // A null name becomes "-", so the context and reports always have a name.
        if(activityName == null)
        {
            m_activityName = "-";
        }
        else
        {
            m_activityName = activityName;
        }

        m_activityTracer = activityTracer;
        m_activityAttributes = new HashMap<String, String>();
        m_contextAttributes = new HashMap<String, String>();
    }

     /**
      * Add attributes to the specific activity
      * @param activityAttributes key values pairs such as "activity.me=true, activity.status=complete"
      * @return a reference to this
      */
     public ActivityBuilder addActivityAttributes(final String... activityAttributes)
     {
        // When disabled, pairs are dropped but chaining still works.
        if(!m_disabled)
        {
            ActivityUtils.addKeyValuesPairsToMap(m_activityAttributes, activityAttributes);
        }
        return this;
     }

     /**
      * Add context attributes to the specific activity
      * @param contextAttributes key values pairs such as "context.me=true, context.status=start"
      * @return a reference to this
      */
     public ActivityBuilder addContextAttributes(final String... contextAttributes)
     {
        if(!m_disabled)
        {
           ActivityUtils.addKeyValuesPairsToMap(m_contextAttributes, contextAttributes);
        }
        return this;
     }

     /**
      * Replace the context attributes of the specific activity with the given map
      * @param contextAttributes the map to use as context attributes
      * @return a reference to this
      */
     public ActivityBuilder addContextAttributes(final Map<String, String> contextAttributes)
     {
        if(!m_disabled)
        {
            // Stored by reference. The activity merges sponsor attributes into this map and the
            // context keeps it as baggage, so the caller's map is modified.
            m_contextAttributes = contextAttributes;
        }
        return this;
     }

     /**
      * Add sponsor context information. When calling this, make sure it comes from another ActivityContext object that was
      * either extracted from a carrier, or created via the builder chain.
      * @param sponsorActivityContext sponsor's ActivityContext information.
      * @return a reference to this
      */
     public ActivityBuilder addSponsorContext(final ActivityContext sponsorActivityContext)
     {
        if(!m_disabled)
        {
            // If left null, the activity starts a new trace.
            m_sponsorContext = sponsorActivityContext;
        }
        return this;
     }
    
     /**
      * Returns the null activity when tracing is disabled.
      */
     public IActivity buildAndStartActivity()
     {
        return m_activityTracer.startActivity(this);
     }
    
     String getActivityName()
     {
        return m_activityName;
     }

     Map<String, String> getActivityAttributes()
     {
        return m_activityAttributes;
     }

     Map<String, String> getContextAttributes()
     {
        return m_contextAttributes;
     }

     ActivityContext getSponsorContext()
     {
        return m_sponsorContext;
     }
}
