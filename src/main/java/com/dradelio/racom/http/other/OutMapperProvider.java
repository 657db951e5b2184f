/*
 * A JAX-RS context resolver that, once registered, hands the shared description-stripping mapper
 * to any JSON reader or writer that asks for an ObjectMapper, whatever the type.
 */
package com.dradelio.racom.http.other;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class OutMapperProvider implements ContextResolver<ObjectMapper> {

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return ObjectMapperHubCloned.DESC_IGNORED;
    }
}
