/*
 * Subtype of ProfileServiceException that adds no fields; its four constructors forward no
 * arguments, a message, a message with cause, or a cause to the superclass.
 */
package ru.ixravik.delta.psd.shellapi.exception.profile;

public class GetCabinetParamsException extends ProfileServiceException {
    public GetCabinetParamsException() {
    }

    public GetCabinetParamsException(String message) {
        super(message);
    }

    public GetCabinetParamsException(String message, Throwable cause) {
        super(message, cause);
    }

    public GetCabinetParamsException(Throwable cause) {
        super(cause);
    }
}
