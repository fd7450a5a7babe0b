/*
 * Jackson serializer that writes each operator as a one-field object mapping its formula text to
 * its constant name, for example {"+":"PLUS"}. OPEN_BRACKET is skipped and writes nothing.
 */
package ru.ixravik.delta.core.engine;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

class CoreOperatorSerializer extends StdSerializer<CoreOperator> {

    private CoreOperatorSerializer() {
        super(CoreOperator.class);
    }

    @Override
    public void serialize(CoreOperator value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        if (!value.equals(CoreOperator.OPEN_BRACKET)) {
            gen.writeStartObject();
            gen.writeFieldName(value.toString());
            gen.writeString(value.name());
            gen.writeEndObject();
        }
    }
}
