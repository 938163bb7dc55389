package com.elverel.art;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rebuilds a context from carrier headers: "tableau-trace-id" as "<traceId>:<sponsorId>:<flag>",
 * an optional "tableau-extra-depth", and baggage under "tableau-ctx-". Any validation failure
 * yields an empty Optional.
 */
public class Extractor
{
    // These are max limits for baggage item count and baggage item length. 
    // Baggage items that exceed the limits set here are not added.
    private static final int MAX_BAGGAGE_ITEMS = 10;
    /**
     * Values must be shorter than this: 255 characters are accepted, 256 rejected.
     */
    private static final int MAX_BAGGAGE_ITEM_LENGTH = 256;

    private final Logger m_logger = LoggerFactory.getLogger( this.getClass() );

    /**
     * Construct a new Extractor object
     */
    Extractor()
    {

    }

    /**
     * Extract the activity context headers from a carrier.
     * @return the extracted ActivityContext.
     * @param carrier A carrier object
     */
    public Optional<ActivityContext> extractContext(ICarrier carrier)
    {
        Map<String, List<String>> headers = carrier.getAttributes();

        if(headers.isEmpty())
        {
            return Optional.empty();
        }

        // Validate trace ID
        final List<String> traceId = headers.get("tableau-trace-id");
        if(traceId == null)
        {
            return Optional.empty();
        }
        // Only the first value of the trace header is checked and used.
        if(!validateTraceId(traceId.get(0)))
        {
            return Optional.empty();
        }

        // Validate Depth.
        final Optional<Integer> depthOpt = getAndValidateDepth(headers.get("tableau-extra-depth"));
        if(!depthOpt.isPresent())
        {
            return Optional.empty();
        }
        // The depth is kept as received. An activity using this context as sponsor adds 1.
        final int depth = depthOpt.get(); // Safe to get here.

        // Carrier attributes are a Map<String,List<String>>, so we send a Map<String,String> to facilitate.
        Map<String, String> baggage = getAndValidateBaggage(headers,
                                                            MAX_BAGGAGE_ITEMS,
                                                            MAX_BAGGAGE_ITEM_LENGTH);

        // Peel off the trace id, sponsor id
        return Optional.of(new ActivityContext("tableau-" + traceId.get(0),
                                               StringUtils.substringBefore(traceId.get(0), ":"),
                                               StringUtils.substringBetween(traceId.get(0), ":", ":"),
                                               depth,
                                               baggage));
    }

    /**
     * Validate the trace ID.
     * @param traceId trace ID to validate.
     * @return True if trace ID was valid, false otherwise.
     */
    protected boolean validateTraceId(final String traceId)
    {
        // Check the format and the traceId length
        if(!traceId.matches("(.+)[:](.+)[:](\\d+)") || StringUtils.substringBefore(traceId, ":").length() > 22)
        {
            // The regex needs three non-empty parts with a numeric last part. The trace ID part
            // may have at most 22 characters.
            m_logger.warn("Malformed traceId. Received: " + traceId);
            return false;
        }

        // Check for sponsorId length
        final String sponsorId = StringUtils.substringBetween(traceId, ":", ":");
        if(sponsorId.length() > 22)
        {
            m_logger.warn("sponsorId is too long. Received: " + sponsorId);
            return false;
        }

        // Check that the flag value is within range. A run of digits too long for an int is out of range too.
        final int flag;
        try
        {
            flag = Integer.parseInt(traceId.substring(traceId.lastIndexOf(":") + 1));
        }
        catch(NumberFormatException e)
        {
            m_logger.warn("Failed to validate flag value. " + e.getMessage());
            return false;
        }
        if(flag < 0 || flag > 255)
        {
            m_logger.warn("Failed to validate flag value. Flag value received: " + flag);
            return false;
        }

        return true;
    }

    /**
     * Validate the depth 
     * @param depthList depth list extracted from carrier headers.
     * @return An Optional containing a Depth integer if successful, or an empty optional upon failure.
     */
    protected Optional<Integer> getAndValidateDepth(List<String> depthList)
    {
        // A missing header is not an error: depth defaults to 0.
        if(depthList == null)
        {
            m_logger.warn("tableau-extra-depth was not found in the carrier attributes.");
            return Optional.of(0);
        }
        else if(depthList.get(0).length() > 5)
        {
            m_logger.warn("Depth is more than 5 digits long.");
            return Optional.empty();
        }
        else if(!StringUtils.isNumeric(depthList.get(0)))
        {
            m_logger.warn("Depth is not a number of digits. Received: " + depthList.get(0));
            return Optional.empty();
        }
        else
        {
            // The checks above bound the value to 0..99999.
            return Optional.of(Integer.parseInt(depthList.get(0)));
        }
    }

    /**
     * Validate baggage items 
     * @param headers The headers to verify baggage items from.
     * @param maxItems Maximum allowed number of baggage items.
     * @param maxBaggageLength individual baggage item maximum length.
     * @return the accepted baggage items, keyed without the "tableau-ctx-" prefix.
     */
    protected Map<String, String> getAndValidateBaggage(final Map<String, List<String>> headers, final int maxItems, final int maxBaggageLength)
    {
        final Map<String, String> baggage = new HashMap<>();
        int baggageCount = 0;

        // Map iteration order decides which items are kept when more than maxItems qualify. An
        // over-long item does not count toward the limit.
        for(Map.Entry<String, List<String>> header : headers.entrySet())
        {
            // Skip anything that doesn't start with "tableau-ctx-"
            // ("tableau-ctx-" is 12 characters long).
            if(header.getKey().startsWith("tableau-ctx-") && header.getKey().length() >= 13 && baggageCount < maxItems)
            {
                // Only the first value of a baggage item is used
                String baggageItem = header.getValue().get(0);

                // Enforce max baggage item length (prevents malicious actors from sending huge amount of information).
                if(baggageItem.length() < maxBaggageLength)
                {
                    // Include the sub-key only.
                    baggage.put(header.getKey().substring(12), baggageItem);
                    baggageCount++;
                }
                else
                {
                    m_logger.warn("Baggage item too long.");
                }
            }
            // Stop processing headers at a certain amount of baggage items (prevents malicious actors from sending huge amount of information).
            else if(baggageCount == maxItems)
            {
                m_logger.warn("Maximum baggage items reached. The rest will not be added.");
                break;
            }
        }

        return baggage;
    }
}
