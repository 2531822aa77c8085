package com.velnenor.ippo.workout.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds intent parameters, keyed by a generated UUID, until they are
 * retrieved. Retrieving parameters removes them from the storage.
 */
public class IntentParameterStorage {
    /**
     * Shared by the whole process. An entry stays here until it is retrieved, so parameters that
     * are never fetched stay in memory. Use it only through the synchronized methods.
     */
    private static final Map<String, Map<String, Object>> sIntentParameterStorage =
            new HashMap<String, Map<String, Object>>();

    /**
     * Stores parameters that are not passed directly via intents.
     * @param parameters Map containing named parameters as key/value pairs.
     * @return A UUID saved as a string that is used for retrieval from the storage.
     */
    public static synchronized String storeParameters(Map<String, Object> parameters) {
        String uuid = generateUuid();
        sIntentParameterStorage.put(uuid, parameters);
        return uuid;
    }

    /**
     * Retrieves data from the storage using a UUID as identifier.
     * @param uuid The UUID used to retrieve the data.
     * @return The data received from the storage or an empty map if no data was found.
     */
    public static synchronized Map<String, Object> getParameters(String uuid) {
        // remove makes each UUID single-use: a second call with the same UUID gets the empty map.
        // An unknown or null uuid also gets the empty map, which is immutable, so callers must not
        // write to the result.
        Map<String, Object> data = sIntentParameterStorage.remove(uuid);
        return ((data != null) ? data : Collections.<String, Object>emptyMap());
    }

    /**
     * Generates a random UUID.
     * @return A UUID saved as a string.
     */
    private static String generateUuid() {
        return UUID.randomUUID().toString();
    }
}
