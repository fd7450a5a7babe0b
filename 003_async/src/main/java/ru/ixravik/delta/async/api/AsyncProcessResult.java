/*
 * Immutable outcome of a finished process: a message, an optional result object and a needRead
 * flag. The flag can only be true when a result object is present.
 */
package ru.ixravik.delta.async.api;

public class AsyncProcessResult {
    private String message;
    private boolean needRead;
    private Object result;

    public AsyncProcessResult(String message, Object result, final boolean needRead) {
        this.message = message;
        this.result = result;
        // A requested needRead is dropped when there is nothing to read, e.g. ("Ok", null, true)
        // gives needRead false while ("Ok-r", "text", true) keeps true.
        this.needRead = needRead && result != null;
    }
    public AsyncProcessResult(String message, Object result) {
        this.message = message;
        this.result = result;
        this.needRead = result != null;
    }
    public AsyncProcessResult(String message) {
        this.message = message;
        this.result = null;
        this.needRead = false;
    }
    public String getMessage() {
        return message;
    }
    public boolean isNeedRead() {
        return needRead;
    }
    public Object getResult() {
        return result;
    }
}
