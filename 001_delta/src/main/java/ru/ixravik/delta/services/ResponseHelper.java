/*
 * Builds Spring ResponseEntity objects for controller results. Every text result passes through
 * the private response method, which returns HTTP 200 and marks the outcome in the
 * X-cbr-delta-status header as success, warning or error. Failures are therefore told apart by
 * that header rather than by the status code. Extra headers select a popup window or carry a
 * numeric error code. Streams and files are returned as InputStreamResource with their
 * Content-Type, and NoContent gives 204 with no body.
 */
package ru.ixravik.delta.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import ru.ixravik.delta.base.ContentType;
import ru.ixravik.delta.base.JsonStringBuilder;
import ru.ixravik.delta.base.StackTrace;

public class ResponseHelper {
    private  static final Logger log = LoggerFactory.getLogger(ResponseHelper.class);

    /**
     * Constant names are sent verbatim as the status header value.
     */
    enum Status { success, warning, error}
    private static final String  HEADER_CONTENT_TYPE = "Content-Type";
    private static final String DEFAULT_ERROR_MESSAGE = "Непредвиденная ошибка. Обратитесь к разработчику";
    private static final String X_CBR_DELTA_STATUS = "X-cbr-delta-status";
    private static final String X_CBR_DELTA_CODE = "X-cbr-delta-code";
    private static final String X_CBR_DELTA_WINDOW = "X-cbr-delta-window";
    private static final String X_CBR_DELTA_WINDOW_POPUP = "popup";
    enum WindowType { modal, popup}

    /**
     * Success with a null body and the text/plain type.
     */
    public static ResponseEntity<String> Ok() {
        return response(Status.success, null, ContentType.TEXT_PLAIN);
    }

    public static ResponseEntity<String> Ok(String message, ContentType contentType) {
        return response(Status.success, message, contentType);
    }

    /**
     * Unlike text responses, no status header is set. The stream is not closed here; it becomes
     * the response body as is.
     */
    public static ResponseEntity<?> Ok(InputStream inputStream, ContentType contentType) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add(HEADER_CONTENT_TYPE, contentType.toString());
        return new ResponseEntity<>(new InputStreamResource(inputStream), httpHeaders, HttpStatus.OK);
    }

    /**
     * The popup marker is added first, and response then appends the status header to the same
     * HttpHeaders.
     */
    public static ResponseEntity<String> OkPopUp(String message) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add(X_CBR_DELTA_WINDOW, X_CBR_DELTA_WINDOW_POPUP);
        return response(Status.success, message, ContentType.TEXT_PLAIN, httpHeaders);
    }

    public static ResponseEntity<String> errorPopUp(String message) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add(X_CBR_DELTA_WINDOW, X_CBR_DELTA_WINDOW_POPUP);
        return response(Status.error, message, ContentType.TEXT_PLAIN, httpHeaders);
    }

    public static ResponseEntity<?> NoContent() {
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    /**
     * Sends the numeric code in X-cbr-delta-code alongside the error status; the HTTP status is
     * still 200.
     */
    public static ResponseEntity<?> error(int code, String message) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add(X_CBR_DELTA_CODE, String.valueOf(code));
        return response(Status.error, message, ContentType.TEXT_PLAIN, httpHeaders);
    }

    public static ResponseEntity<String> error(String message, ContentType contentType) {
        return response(Status.error, message, contentType);
    }

    /**
     * Logs only when funcName is given. A null or empty error text is replaced by the default
     * message before it reaches the client.
     */
    public static ResponseEntity<String> error(String error, String funcName) {
        if( funcName != null ) { log.error( "/{}.error: '{}'", funcName, error); }
        return error(error == null || error.isEmpty()? DEFAULT_ERROR_MESSAGE : error);
    }

    public static ResponseEntity<String> error(String error) {
        return error(error, ContentType.TEXT_PLAIN);
    }

    /**
     * The log gets the StackTrace text for e. The client gets e's message or, when that is null or
     * empty, the default text followed by e.toString().
     */
    public static ResponseEntity<String> error(Throwable e, String funcName, Class<?> clazz) {
        log.error( "/{}.error: '{}'", funcName, StackTrace.getPrintStackTrace(e, clazz, 5) );

        String message = e.getMessage();
        if( message == null || message.isEmpty()) { message = "Непредвиденная ошибка. Обратитесь к разработчику : " + e.toString(); }
        return error(message);
    }

    /**
     * The download name falls back to the file's own name when fileName is null and is encoded as
     * UTF-8 in Content-Disposition. If the file cannot be opened, the headers built here are
     * dropped and an error text response with status 200 is returned.
     */
    public static ResponseEntity<?> getFile(File file, ContentType contentType, String fileName) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add(HEADER_CONTENT_TYPE, contentType.toString());
        ContentDisposition contentDisposition =
                ContentDisposition.builder("attachment")
                        .filename( fileName != null ? fileName : file.getName(), StandardCharsets.UTF_8)
                        .build();

         httpHeaders.setContentDisposition(contentDisposition);
         httpHeaders.setContentLength(file.length());

        try {
            return new ResponseEntity<>(new InputStreamResource(new FileInputStream(file)), httpHeaders, HttpStatus.OK);
        }
        catch (FileNotFoundException e) { return ResponseHelper.error(e, null, null); }
    }

    public static ResponseEntity<?> getFile(String pathName, ContentType contentType, String fileName) {
        return getFile(new File(pathName), contentType, fileName);
    }

    /**
     * The first argument is used as a path; the download name is taken from the file itself.
     */
    public static ResponseEntity<?> getFile(String fileName, ContentType contentType) {
        return getFile(fileName, contentType, null);
    }

    public static ResponseEntity<?> getJson(String json) {
        return Ok(json, ContentType.APPLICATION_JSON);
    }

    public static ResponseEntity<?> getJson(JsonStringBuilder json) {
        return getJson(json.toString());
    }

    public static ResponseEntity<?> getJson(String param, String value) {
        return getJson(new JsonStringBuilder().begin().append(param, value).end());
    }

    /**
     * The body is a JSON object with the keys result and message.
     */
    public static ResponseEntity<?> getJson(int result, String message) {
        return getJson(new JsonStringBuilder().begin().append("result", result).append("message", message).end());
    }

    /**
     * A new ObjectMapper is created per call. A serialization failure is logged with the value of
     * StackTrace.getFuncNameUpLevel1() and returned as an error text response.
     */
    public static ResponseEntity<?> getJsonFromObjectSerialized(Object value) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return getJson(objectMapper.writeValueAsString(value));
        }
        catch (JsonProcessingException e) {
            log.error( "{}.error: {}", StackTrace.getFuncNameUpLevel1(), e.getMessage() );
            return error(e.getMessage());
        }
    }

    public static ResponseEntity<?> warning(String message, ContentType contentType) {
        return response(Status.warning, message, contentType);
    }

    public static ResponseEntity<?> warning(String message) {
        return warning(message, ContentType.TEXT_PLAIN);
    }

    /**
     * Adds to the given headers in place, so a caller's HttpHeaders instance also ends up carrying
     * the status and Content-Type. A null contentType leaves Content-Type unset.
     */
    private static ResponseEntity<String> response(Status status, String message, ContentType contentType, HttpHeaders httpHeaders) {
        httpHeaders.add(X_CBR_DELTA_STATUS, status.name());

        if( contentType != null ) { httpHeaders.add(HEADER_CONTENT_TYPE, contentType.toString()); }
        return new ResponseEntity<>(message, httpHeaders, HttpStatus.OK);
    }

    private static ResponseEntity<String> response(Status status, String message, ContentType contentType) {
        return response(status, message, contentType, new HttpHeaders());
    }
}
