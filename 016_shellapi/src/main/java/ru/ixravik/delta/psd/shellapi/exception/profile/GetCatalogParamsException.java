/*
 * Subtype of ProfileServiceException that adds no fields or logic; each constructor passes its
 * empty, message, message-and-cause or cause arguments straight to the superclass.
 */
package ru.ixravik.delta.psd.shellapi.exception.profile;

public class GetCatalogParamsException extends ProfileServiceException {
    public GetCatalogParamsException() {
    }

    public GetCatalogParamsException(String message) {
        super(message);
    }

    public GetCatalogParamsException(String message, Throwable cause) {
        super(message, cause);
    }

    public GetCatalogParamsException(Throwable cause) {
        super(cause);
    }
}
