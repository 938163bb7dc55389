/*
 * Checks which carrier headers extractContext accepts, using the tracer from
 * ActivityTracer.instance(), and how it limits the baggage it copies from ctx headers.
 */
package com.elverel.art;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExtractorTest
{
    /**
     * 22 characters long, the length every ID in the trace header must have.
     */
    private static final String ID = "AAAAAAAAAAAAAAAAAAAAAA";

    private static ICarrier carrier(String... keysAndValues)
    {
        ICarrier carrier = new ICarrier.TestCarrier();
        // Expects keys and values in pairs; an odd count throws on the missing value.
        for(int i = 0; i < keysAndValues.length; i += 2)
        {
            carrier.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return carrier;
    }

    private static boolean extracts(ICarrier carrier)
    {
        return ActivityTracer.instance().extractContext(carrier).isPresent();
    }

    @Test
    void rejectsMissingOrMalformedHeaders()
    {
        // A context needs the trace header with exactly three colon-separated parts, IDs of
        // exactly 22 characters and a last number from 0 to 255, plus, if present, a numeric extra
        // depth of at most five digits: 12345 passes and 123456 fails.
        assertFalse(extracts(carrier()));
        assertFalse(extracts(carrier("tableau-extra-depth", "1")));
        assertFalse(extracts(carrier("tableau-trace-id", ID + ":" + ID)));
        assertFalse(extracts(carrier("tableau-trace-id", ID + "A:" + ID + ":0")));
        assertFalse(extracts(carrier("tableau-trace-id", ID + ":" + ID + "A:0")));
        assertFalse(extracts(carrier("tableau-trace-id", ID + ":" + ID + ":256")));
        assertFalse(extracts(carrier("tableau-trace-id", ID + ":" + ID + ":99999999999")));
        assertFalse(extracts(carrier("tableau-trace-id", ID + ":" + ID + ":255", "tableau-extra-depth", "abc")));
        assertFalse(extracts(carrier("tableau-trace-id", ID + ":" + ID + ":255", "tableau-extra-depth", "123456")));
        assertTrue(extracts(carrier("tableau-trace-id", ID + ":" + ID + ":255", "tableau-extra-depth", "12345")));
    }

    @Test
    void baggageIsBoundedInCountAndLength()
    {
        ICarrier carrier = carrier("tableau-trace-id", ID + ":" + ID + ":0");
        // Eleven ctx headers are offered but only ten are kept; without an extra-depth header the
        // depth is 0.
        for(int i = 0; i < 11; i++)
        {
            carrier.put("tableau-ctx-item" + i, "v");
        }
        ActivityContext context = ActivityTracer.instance().extractContext(carrier).get();
        assertEquals(0, context.getDepth());
        assertEquals(10, context.getAttributes().size());

        char[] longValue = new char[256];
        Arrays.fill(longValue, 'x');
        // A 256-character value is dropped and a 255-character one kept, and a header that is only
        // the prefix, with an empty key, adds nothing, leaving one entry.
        carrier = carrier("tableau-trace-id", ID + ":" + ID + ":0",
                          "tableau-ctx-long", new String(longValue),
                          "tableau-ctx-fits", new String(longValue, 0, 255),
                          "tableau-ctx-", "prefix only");
        Map<String, String> baggage = ActivityTracer.instance().extractContext(carrier).get().getAttributes();
        assertEquals(1, baggage.size());
        assertEquals(255, baggage.get("fits").length());
    }
}
