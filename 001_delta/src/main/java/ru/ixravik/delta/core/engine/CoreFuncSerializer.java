/*
 * Jackson serializer that writes a CoreFunc as a one-entry object keyed by its enum name, holding
 * its alias, description and parameter-count fields. Functions not marked as metadata produce no
 * output at all.
 */
package ru.ixravik.delta.core.engine;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Map;

class CoreFuncSerializer extends StdSerializer<CoreFunc> {

    private CoreFuncSerializer() {
        super(CoreFunc.class);
    }

    @Override
    public void serialize(CoreFunc value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        if (value.isMetadata()) {
            gen.writeStartObject();
            gen.writeFieldName(value.name());
            gen.writeStartObject();
            String alias = null;
            // Reverse lookup in the alias map by linear scan. The first key mapping to this
            // function wins, so when there are several aliases only one is written, and which one
            // depends on map iteration order.
            for (Map.Entry<String, CoreFunc> entry : CoreFunc.alias.entrySet()) {
                if (value.equals(entry.getValue())) {
                    alias = entry.getKey();
                    break;
                }
            }
            if (alias != null) {
                gen.writeFieldName("ALIAS");
                gen.writeString(alias);
            }
            final CoreFunc.Description description = value.getDescription();
            if (description != null) {
                gen.writeFieldName("TITLE");
                gen.writeString(description.getTitle());
                gen.writeFieldName("RESULT");
                gen.writeString(description.getResult());
                gen.writeFieldName("PARAM");
                gen.writeArray(description.getPars(), 0, description.getPars().length);
            }
            // Variable-arity functions write their count under a field name the function supplies:
            // as an int array when the quantity value is one, otherwise as the plain count.
            // Fixed-arity functions always use "FIX".
            if (value.isUnlimitedParams()) {
                gen.writeFieldName(value.getQuantityName());
                Object obj = value.getQuantityValue();
                if (obj instanceof int[]) {
                    gen.writeArray((int[]) obj, 0, ((int[]) obj).length);
                } else {
                    gen.writeNumber(value.getParamCount());
                }
            } else {
                gen.writeFieldName("FIX");
                gen.writeNumber(value.getParamCount());
            }
            gen.writeEndObject();
            gen.writeEndObject();
        }
    }
}
