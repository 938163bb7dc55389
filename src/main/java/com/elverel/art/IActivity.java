package com.elverel.art;

import java.time.Instant;
import java.util.Map;

/**
 * An activity being traced.
 */
public interface IActivity extends AutoCloseable
{
    /**
     * Add additional attributes to specifically this Activity that was created by the ActivityBuilder class.
     * @param activityAttributes attributes to be associated with this Activity and its propagation.
     */
    void addActivityAttributes(String... activityAttributes);

    /**
     * Add additional attributes to specifically this Activity that was created by the ActivityBuilder class.
     * @param activityAttributes attributes to be associated with this Activity and its propagation.
     */
    void addActivityAttributes(Map<String, String> activityAttributes);

    /**
     * Get a copy of the attributes attached to this Activity.
     */
    Map<String, String> getActivityAttributes();

    /**
     * Add additional attributes that are assigned to the activity context that gets propagated.
     * @param contextAttributes attributes to be associated with this ActivityContext and shared with its descendants.
     */
    void addContextAttributes(String... contextAttributes);

    /**
     * Add additional attributes that are assigned to the activity context that gets propagated.
     * @param contextAttributes attributes to be associated with this ActivityContext and shared with its descendants.
     */
    void addContextAttributes(Map<String, String> contextAttributes);

    /**
     * Get a copy of the activity context attributes.
     * @return the ActivityContext attributes
     */
    Map<String, String> getContextAttributes();

    /**
     * Get the activity context.
     * @return the current activity context and its propagation.
     */
    ActivityContext getActivityContext();

    /**
     * Call on a new thread to set the activity context of the caller to this activity.
     */
    void attachToThread();

    /**
     * Call on a new thread to unset the activity context of the caller to the preceding context or null context.
     */
    void detachFromThread();


    /**
     * Get the result code. Will be empty if no result code was set.
     * @return The result code.
     */
    String getResultCode();

    /**
     * Gets the extra values for the result code.
     * @return The result values.
     */
    Map<String, String> getResultValues();

    /**
     * Get a unique identifier for this activity.
     * @return A unique identifier for the activity and its future propagation
     */
    String getId();

    /** 
     * @return the time the activity was started
     */
    Instant getStartTime();

    /**
     * Set a result when an exception is encountered. 
     */
    void failException(Exception e);

    /**
     * Set the result value
     * The activity will be considered failed.
     * @param resultCode returned as the result code.
     * @param resultValues attributes set as the result of this Activity. 
     */
    void fail(String resultCode, String... resultValues);

    /**
     * Mark the activity as canceled.
     * @param resultValues attributes set as result of the activity, if any.
     */
    void cancel(String... resultValues);

    /**
     * Finish the activity
     */
    void finish();

    /**
     * @return an indication that this activity is the null activity
     */
    boolean isNullActivity();
      
    /** 
     * Called when this activity is activated by the ActivityTracer
     */
    void onActivate();
      
    /** 
     * Called when this activity is deactivated by the ActivityTracer
     */
    void onDeactivate();
}
