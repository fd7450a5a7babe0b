/*
 * ProfileServiceException subtype holding no extra state; the four constructors hand no arguments,
 * a message, a message with cause, or a cause to the superclass.
 */
package ru.ixravik.delta.psd.shellapi.exception.profile;

public class GetUserParamsException extends ProfileServiceException {
    public GetUserParamsException() {
    }

    public GetUserParamsException(String message) {
        super(message);
    }

    public GetUserParamsException(String message, Throwable cause) {
        super(message, cause);
    }

    public GetUserParamsException(Throwable cause) {
        super(cause);
    }
}
