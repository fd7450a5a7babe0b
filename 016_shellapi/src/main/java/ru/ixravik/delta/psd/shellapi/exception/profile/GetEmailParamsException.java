/*
 * ProfileServiceException subtype with no state; its four constructors forward nothing, a message,
 * a message with cause, or a cause to the superclass.
 */
package ru.ixravik.delta.psd.shellapi.exception.profile;

public class GetEmailParamsException extends ProfileServiceException {
    public GetEmailParamsException() {
    }

    public GetEmailParamsException(String message) {
        super(message);
    }

    public GetEmailParamsException(String message, Throwable cause) {
        super(message, cause);
    }

    public GetEmailParamsException(Throwable cause) {
        super(cause);
    }
}
