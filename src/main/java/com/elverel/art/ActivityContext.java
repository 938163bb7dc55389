package com.elverel.art;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Identity of one activity within a trace. Each instance gets its own fresh ID, plus a trace ID,
 * sponsor ID, depth and baggage map.
 */
public final class ActivityContext
{

    private final String m_name;
    private final String m_activityId;
    
    // Trace and Sponsor IDs are Base64 guids. In a carrier they travel together with a flag:
    // <traceId>:<sponsorId>:<flag>
    private String m_traceId;
    private String m_sponsorId;
    private int m_depth;
    private Map<String, String> m_baggage;

    // When disabled, attributes are neither stored nor returned.
    private boolean m_disabled;

    /**
     * When disabled, addAttributes and putAttributes are ignored and getAttributes returns an
     * empty map.
     */
    ActivityContext(String name, boolean disable)
    {
        this(name);
        this.m_disabled = disable;
    }

    ActivityContext(String name)
    {
        this(name, new HashMap<>());
    }

    /**
     * Create the context of a new trace.
     * @param name the name of the context
     * @param baggage the context attributes
     */
    public ActivityContext(String name, Map<String, String> baggage)
    {
        m_name = name;
        // For a root, the trace ID and sponsor ID both equal this new ID and depth is 0.
        m_activityId = ActivityUtils.uuidToBase64(UUID.randomUUID());

        // New trace is started here.  
        // Set sponsor and trace IDs:
        m_traceId = m_activityId;
        m_sponsorId = m_activityId;
        // Held by reference, so addAttributes writes into the caller's map.
        m_baggage = baggage;
    }

    /**
     * Create a context that continues an existing trace.
     * @param name the name of the context
     * @param traceId the trace ID
     * @param sponsorId the sponsor ID
     * @param depth the depth within the trace
     * @param baggage the context attributes
     */
    public ActivityContext(String name,
                              String traceId,
                              String sponsorId,
                              int depth,
                              Map<String, String> baggage)
    {
        m_name = name;
        // A continued context still gets its own ID. The trace and sponsor IDs are taken
        // unchecked.
        m_activityId = ActivityUtils.uuidToBase64(UUID.randomUUID());
        m_traceId = traceId;
        m_sponsorId = sponsorId;
        m_depth = depth;
        m_baggage = baggage;
    }
    
    void addAttributes(final Map<String, String> newMap)
    {
        // Existing keys are overwritten by the new values.
        if(!this.m_disabled) m_baggage.putAll(newMap);
    }
    
    public void putAttributes(final Map<String, String> newMap)
    {
        // Replaces the whole map by reference rather than merging.
        if(!this.m_disabled) m_baggage = newMap;
    }
    
    /**
     * @return a copy of the attributes, or an empty map when disabled.
     */
    public Map<String, String> getAttributes()
    {
        if(this.m_disabled) return new HashMap<>();
        return new HashMap<>(m_baggage);
    }

    /**
     * 
     * @return The name assigned when created.
     */
    public String getName()
    {
        return m_name;
    }
    
    /**
     * Return the trace ID
     * @return The trace ID
     */
    public String getTraceId()
    {
        return m_traceId;
    }

    /**
     * Return the ID of this context.
     * @return This context's ID
     */
    public String getActivityId()
    {
        return m_activityId;
    }

    /**
     * Return the sponsor id.
     * @return sponsor id.
     */
    public String getSponsorId()
    {
        return m_sponsorId;
    }

    public int getDepth()
    {
        return m_depth;
    }

    
}
