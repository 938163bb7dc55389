package com.elverel.art;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Interface to enable tracing between asynchronous boundaries.
 * Implement this interface to trace operations inserted into data structures.
 */
public interface ICarrier 
{
    /**
     * Add a key/value pair to the carrier dictionary.
     * @param key the key to add or update
     * @param value the value to associate with the key.
     */
    void put(String key, String value);

    /**
     * Return a dictionary of attributes.
     * @return a dictionary of attributes.
     */
    Map<String, List<String>> getAttributes();

    /**
     * TestCarrier is a test implementation of ICarrier.
     */
    public static final class TestCarrier implements ICarrier
    {
        /**
         * Keeps every value per key in insertion order. The extractor reads only the first.
         */
        private final Map<String, List<String>> m_headers;

        /**
         * Create a new TestCarrier.
         */
        public TestCarrier()
        {
            m_headers = new HashMap<>();
        }

        @Override
        public void put(String key, String value)
        {
            // A repeated key appends rather than replaces.
            if(this.m_headers.get(key) != null)
            {
                this.m_headers.get(key).add(value);
            }
            else
            {
                // Growable list, so later values for the same key can be added
                this.m_headers.put(key, new ArrayList<>(Arrays.asList(value)));
            }
        }

        @Override
        public Map<String, List<String>> getAttributes()
        {
            // The live map, so caller changes show up in the carrier.
            return m_headers;
        }
    }
}
