/*
 * Holds one static ObjectMapper for hub traffic, configured once in a static block before first
 * use. It serializes through public getters, drops description properties through the dbSaveFilter
 * provider, tolerates unknown input fields and handles java.time values. Changing it at runtime
 * affects every user.
 */
package com.dradelio.racom.http.other;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Mapper that ignores description fields when sending data to the hub
 */
public class ObjectMapperHubCloned {
    public final static ObjectMapper DESC_IGNORED = new ObjectMapper();
    static {
        // Creator visibility NONE stops unannotated constructors from being used, so reading
        // relies on a no-arg constructor and public setters.
        DESC_IGNORED.setVisibilityChecker(DESC_IGNORED.getSerializationConfig().getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.DEFAULT)
                .withGetterVisibility(JsonAutoDetect.Visibility.PUBLIC_ONLY)
                .withSetterVisibility(JsonAutoDetect.Visibility.PUBLIC_ONLY)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
        
        // Extra fields sent by the hub are skipped instead of failing the read.
        DESC_IGNORED.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        DESC_IGNORED.configure(MapperFeature.USE_ANNOTATIONS, true);
        DESC_IGNORED.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS); //Do not fail for empty

        DESC_IGNORED.setFilterProvider(new DbSaveFilterRemoveDescriptionCloned());
        DESC_IGNORED.registerModule(new JavaTimeModule());
    }
}
