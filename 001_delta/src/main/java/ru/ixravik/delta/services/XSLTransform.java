/*
 * Wraps one XSLT stylesheet, compiled from an application resource in the constructor, and applies
 * it to files whose transformed output is JSON that Gson maps into a requested type. The single
 * Transformer is reused by every get call. JAXP Transformer objects are not meant for concurrent
 * use, so callers must not run get on one instance from several threads at once.
 */
package ru.ixravik.delta.services;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lombok.SneakyThrows;

import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.xml.XMLHelper;

class XSLTransform {
    private final Gson gson = new Gson();
    private Transformer transformer;

    XSLTransform(String xsltFileName) throws Exception {
        // SneakyThrows lets a stylesheet compile error escape the Consumer without a
        // checked-exception declaration.
        SysUtils.appResourceFile(xsltFileName, new Consumer<InputStream>() {
            @Override
            @SneakyThrows
            public void accept(InputStream inputStream) {
                TransformerFactory transformerFactory = XMLHelper.getTransformerFactoryDefault();
                transformer = transformerFactory.newTransformer(new StreamSource(inputStream));
            }
        });
    }

    <T> T get(File file, Type typeOfT, Function<JsonObject, JsonElement> func) throws IOException, TransformerException {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            transformer.transform(new StreamSource(file), new StreamResult(byteArrayOutputStream));
            // Output is decoded as UTF-8. When func is given, the whole output is parsed as a JSON
            // object, and only the element func selects, such as a "forms" array, is mapped to
            // typeOfT.
            String value = byteArrayOutputStream.toString(SysUtils.csUTF8);
            if( func != null ) {
                return gson.fromJson(func.apply(gson.fromJson(value, JsonObject.class)), typeOfT);
            }
            else {
                return gson.fromJson(value, typeOfT);
            }
        }
    }

    <T> T get(File file, Class<T> classOfT, Function<JsonObject, JsonElement> func) throws IOException, TransformerException {
        // The cast routes the call to the Type overload instead of to this method again.
        return get(file, (Type)classOfT, func);
    }
}
