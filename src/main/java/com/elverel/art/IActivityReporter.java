package com.elverel.art;

import java.util.TreeMap;

import org.slf4j.Logger;

/**
 * Reports beginning and ending of activities.
 *
 */
public interface IActivityReporter
{
    /**
     * Report activity begins.
     * @param activity that is under way
     */
    void reportActivityBegins(IActivity activity);

    /**
     * Report activity end.
     * @param activity that completed
     */
    void reportActivityEnds(IActivity activity);

    /**
     * A reporter that does nothing
     */
    final class NullReporter implements IActivityReporter
    {
        @Override
        public void reportActivityBegins(IActivity activity)
        {
            // noop
        }

        @Override
        public void reportActivityEnds(IActivity activity)
        {
            // noop
        }
    }
    
    /**
     * A class that uses an SLF4J logger to report activity events.
     */
    final class DefaultReporter implements IActivityReporter
    {
        private final Logger m_logger;

        /**
         * Create a reporter that reports the begin and end of activities.
         * @param logger to be used to report activity events.
         */
        public DefaultReporter(Logger logger)
        {
            // Rejected here so the report methods never run without a logger.
            if(null == logger)
            {
                throw new IllegalArgumentException("logger is null");
            }
            this.m_logger = logger;
        }

        @Override
        public void reportActivityBegins(IActivity activity)
        {
            this.m_logger.info(getDataForBegin(activity));
        }
        
        @Override
        public void reportActivityEnds(IActivity activity)
        {
            this.m_logger.info(getDataForEnd(activity));
        }

        /**
         * Collect attributes from the activity that are recorded regardless of beginning or end of the activity.
         * @param activity to gather common attributes for.
         * @param data to save attributes to.
         */
        private void getDataCommon(IActivity activity, StringBuilder data)
        {
            // The begin line looks like "begin-load id=X a=1 tid=7 traceId=T sponsorId=S". tid is
            // the reporting thread, not necessarily the starting one.
            data.append(" id=").append(activity.getId());

            // Log attributes that are inherited into this activity
            TreeMap<String, String> sortedAttributes = new TreeMap<>(activity.getActivityContext().getAttributes());
            // Sorted by key so lines are comparable across runs.
            sortedAttributes.forEach((k, v) -> data.append(" ").append(k).append("=").append(v));

            // Log thread id, trace id, and sponsor id as distributed tracing information
            data.append(" tid=").append(Thread.currentThread().getId());
            data.append(" traceId=").append(activity.getActivityContext().getTraceId());
            data.append(" sponsorId=").append(activity.getActivityContext().getSponsorId());
        }

        /**
         * Collect attributes from the activity that are recorded at the beginning of the activity.
         * @param activity to be logged at the beginning of its lifetime
         * @return attributes from the activity to be logged
         */
        private String getDataForBegin(IActivity activity)
        {
            StringBuilder data = new StringBuilder();
    
            data.append("begin-").append(activity.getActivityContext().getName());
    
            getDataCommon(activity, data);
    
            return data.toString();
        }

        /**
         * Collect attributes from the activity that are recorded at the end of the activity.
         * @param activity to be logged at the end of its lifetime
         * @return attributes from the activity to be logged
         */
        private String getDataForEnd(IActivity activity)
        {
            StringBuilder data = new StringBuilder();
            data.append("end-").append(activity.getActivityContext().getName());
    
            getDataCommon(activity, data);
            
            // Log attributes that were added to the activity, and not inherited.
            TreeMap<String, String> sortedAttributes = new TreeMap<>(activity.getActivityAttributes());
            // Activity attributes follow the context ones, also sorted by key.
            sortedAttributes.forEach((k, v) -> data.append(" ").append(k).append("=").append(v));

            // Log results
            data.append(" rk=").append(activity.getResultCode());
            data.append(" rv=");
            // Result values are not sorted. With none, the line ends in "rv=", and otherwise it
            // looks like "rk=canceled rv= reason=user".
            activity.getResultValues().forEach((k, v) -> data.append(" ").append(k).append("=").append(v));
    
            return data.toString();
        }
    }
}
