/*
 * Holds static helpers: one merges alternating key and value arguments into a map, the other turns
 * a UUID into a compact text ID.
 */
package com.elverel.art;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/**
 * Helpers shared by activities, builders and contexts.
 */
final class ActivityUtils
{
    /**
     * Put alternating keys and values into a map. A key given again takes the later value, and a
     * trailing key without a value adds nothing.
     * @param map the map to add the pairs to.
     * @param keysAndValues key, value, key, value...
     */
    static void addKeyValuesPairsToMap(final Map<String, String> map, final String... keysAndValues)
    {
        // Stepping by two while i + 1 is in range skips an odd trailing key: for five arguments,
        // pairs start at 0 and 2 and index 4 is never read; an empty array adds nothing.
        for(int i = 0; i + 1 < keysAndValues.length; i += 2)
        {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    /**
     * Encode a UUID's 16 bytes as URL-safe Base64 without padding: 22 characters, short enough for
     * the trace and sponsor parts of a carrier's trace header.
     * @param uuid the UUID to encode.
     * @return the encoded UUID.
     */
    static String uuidToBase64(final UUID uuid)
    {
        // The most significant half goes first, in the buffer's big-endian order; 128 bits at 6
        // bits per character need 22 characters.
        final ByteBuffer bytes = ByteBuffer.allocate(16);
        bytes.putLong(uuid.getMostSignificantBits());
        bytes.putLong(uuid.getLeastSignificantBits());
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.array());
    }

    /**
     * Private so this holder of helpers is never instantiated.
     */
    private ActivityUtils()
    {
    }
}
