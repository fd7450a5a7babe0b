/*
 * Declares access to a token and to HTTP headers or entities that carry it. Each of these has an
 * overload that also takes a media type.
 */
package ru.ixravik.delta.foiv.common.service;

import java.util.function.Consumer;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import ru.ixravik.delta.foiv.common.exception.DeltaTokenAccessException;
import ru.ixravik.delta.foiv.common.exception.DeltaTokenException;

public interface DeltaTokenService {
    void setRefAbort(Consumer<String> refAbort);

    /**
     * HttpEntity<Void> has no body, so the result carries headers only.
     */
    HttpEntity<Void> getHttpEntityWithDeltaToken();
    HttpEntity<Void> getHttpEntityWithDeltaToken(MediaType mediaType);

    HttpHeaders getHttpHeadersWithDeltaToken();
    HttpHeaders getHttpHeadersWithDeltaToken(MediaType mediaType);

    String getDeltaToken();
    
    /**
     * The only member with a throws clause, naming DeltaTokenException and
     * DeltaTokenAccessException.
     */
    void refreshDeltaTokenAsAdmin() throws DeltaTokenException, DeltaTokenAccessException;
}
