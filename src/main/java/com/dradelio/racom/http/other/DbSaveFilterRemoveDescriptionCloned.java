/*
 * Supplies a Jackson filter named dbSaveFilter that drops any property called description. It acts
 * only on classes annotated with @JsonFilter("dbSaveFilter").
 */
package com.dradelio.racom.http.other;

import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

/**
 * Will not propagate Description property to hub
 */
public class DbSaveFilterRemoveDescriptionCloned extends SimpleFilterProvider {
    DbSaveFilterRemoveDescriptionCloned(){
        addFilter("dbSaveFilter", new SimpleBeanPropertyFilter() {
            @Override
            protected boolean include(PropertyWriter writer) {
                // The match is exact and case-sensitive, so a property named Description is still
                // written.
                return !writer.getName().equals("description");
            }
        });
    }
}
