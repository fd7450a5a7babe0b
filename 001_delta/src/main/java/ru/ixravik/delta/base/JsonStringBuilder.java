/*
 * Builds JSON text by appending to a StringBuilder in call order, tracking only whether a comma is
 * due before the next item. Callers must balance begin/end and beginArray/endArray; nesting is not
 * checked. Values other than Integer are written as Gson-quoted strings, and end() deletes an
 * object that received no members.
 */
package ru.ixravik.delta.base;

import com.google.gson.Gson;

import java.util.Map;
import java.util.stream.IntStream;

import org.json.simple.JSONObject;

public class JsonStringBuilder {
    private final StringBuilder sb;
    private final boolean nullable;
    /**
     * True when the last thing written was a complete item, so the next item needs a leading
     * comma; the openers reset it to false.
     */
    private boolean delimer = false;
    private static final Gson gson = new Gson();
    private static final int DEFAULT_CAPACITY = 128;

    public JsonStringBuilder(int capacity, boolean nullable) {
        sb = new StringBuilder(capacity);
        this.nullable = nullable;
    }

    public JsonStringBuilder(int capacity) {
        this(capacity, true);
    }

    public JsonStringBuilder(boolean nullable) {
        this(DEFAULT_CAPACITY, nullable);
    }

    public JsonStringBuilder() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Reopens an existing object: the last character, expected to be its closing brace, is dropped
     * and delimer is set so new members get a comma. For example, {"a":1} then append("b",2) and
     * end() gives {"a":1,"b":2}.
     */
    public JsonStringBuilder(String json) {
        this();
        sb.append(json.substring(0, json.length() - 1));
        delimer = true;
    }

    public static String getJson(String parameter, String value) {
        return new JsonStringBuilder().begin().append(parameter, value).end().toString();
    }

    public static String getJson(String value) {
        return getJson("Id", value);
    }

    public int length() {
        return sb.length();
    }

    public JsonStringBuilder clear() {
        sb.setLength(0);
        delimer = false;
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    public JsonStringBuilder begin() {
        appendNext();
        sb.append('{');
        delimer = false;
        return this;
    }

    /**
     * The name is written first and delimer is cleared, so the following begin() puts no comma
     * between the name and the brace.
     */
    public JsonStringBuilder begin(String name) {
        appendNext();
        if (name != null)
            sb.append('"').append(name).append("\":");
        delimer = false;
        return begin();
    }

    /**
     * A '{' that is still the last character is removed rather than closed, together with its name
     * and leading comma, so an object with no members leaves nothing.
     */
    public JsonStringBuilder end() {
        boolean next = true;
        if (sb.length()> 0) {
            // Worked case: {"a":1,"b":{ loses the brace, then "b": back to the opening quote found
            // by lastIndexOf, then the comma. That leaves {"a":1 with delimer true.
            if (sb.charAt(sb.length() - 1) == '{') {
                sb.setLength(sb.length() - 1);
                int len = sb.length();
                if (len > 1 && sb.charAt(len - 1) == ':' && sb.charAt(len - 2) == '"')
                    sb.setLength(sb.lastIndexOf("\"", len - 3));
                len = sb.length();
                // With no comma before it, the removed object was the first member ({"x":{ shrinks
                // to {), so delimer becomes false and the next member gets no comma.
                if (len > 0 && sb.charAt(len - 1) == ',')
                    sb.setLength(len - 1);
                else
                    next = false;
            } else {
                sb.append('}');
            }
        }
        delimer = next;
        return this;
    }

    public JsonStringBuilder beginArray() {
        appendNext();
        sb.append('[');
        delimer = false;
        return this;
    }

    public JsonStringBuilder beginArray(String name) {
        appendNext();
        if (name != null)
            sb.append('"').append(name).append("\":");
        delimer = false;
        return beginArray();
    }

    /**
     * Adds no comma itself; the closing bracket marks a finished item.
     */
    public JsonStringBuilder endArray() {
        sb.append(']');
        delimer = true;
        return this;
    }

    /**
     * With nullable false, a null value writes nothing, not even its key. A null parameter writes
     * a bare value, as inside arrays.
     */
    public JsonStringBuilder append(String parameter, Object value, boolean json_value) {
        if (value == null) {
            if (nullable) {
                appendNext();
                if (parameter != null)
                    sb.append('"').append(parameter).append("\":");
                sb.append("null");
            }
        } else {
            appendNext();
            if (parameter != null)
                sb.append('"').append(parameter).append("\":");
            // Only Integer is written bare, so a Long 5 becomes "5". With json_value set, text
            // starting with '{' is inserted as raw JSON.
            if (value instanceof Integer) {
                sb.append(value.toString());
            } else {
                final String text = value.toString();
                sb.append(json_value && text.length()> 0 && text.charAt(0) == '{' ? text : gson.toJson(text));
            }
        }
        delimer = true;
        return this;
    }

    public JsonStringBuilder append(String parameter, Object value) {
        return append(parameter, value, false);
    }

    /**
     * The value read must be a String or null; any other type fails the cast with
     * ClassCastException.
     */
    public JsonStringBuilder append(JSONObject jo, String readName, String writeName) {
        return append(writeName, (String) jo.get(readName));
    }

    public JsonStringBuilder append(JSONObject jo, String name) {
        return append(jo, name, name);
    }

    /**
     * doIt transforms the value read under readName before it is written under writeName.
     */
    public JsonStringBuilder append(JSONObject jo, String readName, DoIt doIt, String writeName) throws Exception {
        return append(writeName, doIt.execute((String) jo.get(readName)));
    }

    public JsonStringBuilder append(JSONObject jo, String name, DoIt doIt) throws Exception {
        return append(jo, name, doIt, name);
    }

    public JsonStringBuilder append(Object value) {
        return append(null, value);
    }

    public JsonStringBuilder append(Object[] value) {
        if (value != null)
            for (int index = 0; index< value.length; index++)
                append(null, value[index]);
        return this;
    }

    public JsonStringBuilder append(char[] value) {
        // Each char is boxed and written as a one-character JSON string: {'a','b'} gives "a","b".
        if (value != null)
            append(IntStream.range(0, value.length).mapToObj(i -> value[i]).toArray(Character[]::new));
        return this;
    }

    public JsonStringBuilder appendArray(String parameter, Object[] value) {
        return beginArray(parameter).append(value).endArray();
    }

    public JsonStringBuilder appendMap(String parameter, Map<String, String> value, boolean json_value) {
        begin(parameter);
        value.forEach((k, v) -> append(k, v, json_value));
        end();
        return this;
    }

    public JsonStringBuilder appendMap(String parameter, Map<String, String> value) {
        return appendMap(parameter, value, false);
    }

    /**
     * Inserts element verbatim with comma handling, so it must already be valid JSON.
     */
    public JsonStringBuilder append_element(String element) {
        appendNext();
        sb.append(element);
        delimer = true;
        return this;
    }

    private void appendNext() {
        if (delimer)
            sb.append(',');
    }


    public static interface DoIt {
        String execute(String value) throws Exception;
    }
}
