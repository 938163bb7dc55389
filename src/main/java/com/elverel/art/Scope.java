/*
 * Activates the activity on the tracer in the constructor and deactivates it in close, so
 * try-with-resources brackets its active period.
 */
package com.elverel.art;

public class Scope implements AutoCloseable {
    private final IActivity m_activity;
    private final ActivityTracer m_tracer;

    public Scope(IActivity activity, ActivityTracer tracer) {
        this.m_activity = activity;
        this.m_tracer = tracer;
        this.m_tracer.activateActivity(this.m_activity);
    }

    @Override
    public void close() {
        this.m_tracer.deactivateActivity(this.m_activity);
    }
}
