/*
 * Writes an RAction as one JSON object that holds its ordinary bean properties plus a "command"
 * field with the command as a string.
 */
package com.dradelio.racom.http.models;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory;
import com.dradelio.action.RAction;

import java.io.IOException;

public class HubBasicRActionSerializer extends JsonSerializer<RAction> {

    @Override
    public void serialize(RAction rAction, JsonGenerator jg, SerializerProvider sp) throws IOException {
        jg.writeStartObject();
        JavaType javaType = sp.constructType(RAction.class);
        BeanDescription beanDesc = sp.getConfig().introspect(javaType);

        // The bean serializer is built straight from the factory instead of looked up through the
        // provider, so the lookup cannot return this custom serializer and recurse.
        JsonSerializer<Object> serializer = BeanSerializerFactory.instance
                .findBeanSerializer(sp, javaType, beanDesc);
        
        // Unwrapping with a null name transformer writes the properties without their own braces,
        // into the object opened above.
        serializer.unwrappingSerializer(null).
                serialize(rAction, jg, sp);

        jg.writeObjectField("command", String.valueOf(rAction.getCommand()));

        jg.writeEndObject();
    }
    
}
