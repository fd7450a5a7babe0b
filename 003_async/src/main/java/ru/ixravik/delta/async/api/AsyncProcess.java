/*
 * Contract for a background job: a display title and a start method that takes named parameters
 * and a progress report.
 */
package ru.ixravik.delta.async.api;

import java.util.Map;

public interface AsyncProcess {
    String getTitle();
    AsyncProcessResult start(final Map<String, Object> params, final AsyncProcessReport report) throws Exception;
}
