/*
 * MIME types used by the application. toString returns the raw type string, so a constant can be
 * written straight into a header value.
 */
package ru.ixravik.delta.base;

public enum ContentType {
    APPLICATION_OCTET_STREAM("application/octet-stream"),
    APPLICATION_XLS("application/vnd.ms-excel"),
    APPLICATION_ZIP("application/zip"),
    TEXT_PLAIN("text/plain;charset=UTF-8"),
    APPLICATION_JSON("application/json"),
    APPLICATION_XML("application/xml"),
    ;

    private final String name;

    @Override
    public final String toString() {
        return name;
    }

    ContentType(final String name) {
        this.name = name;
    }
}
