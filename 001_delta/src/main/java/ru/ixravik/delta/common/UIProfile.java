/*
 * Keeps a small key-value profile for the UI in a file named profile.json, inside the directory
 * that ConfigService reports. The POST, GET and DELETE handlers on "ui/profile" or
 * "ui/profile/{key}" each load the whole file into a map and work on one entry. Handlers that
 * change the map then write all of it back. A missing or empty key falls back to the current
 * user's name, so each user gets a default slot. All three handlers lock on the controller
 * instance, so within this instance one request's read-modify-write cycle cannot interleave with
 * another's. Failures are logged with a stack trace and turned into an error response by
 * ResponseHelper.
 */
package ru.ixravik.delta.common;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.base.ContentType;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.psd.db.service.UserRoleService;
import ru.ixravik.delta.services.ResponseHelper;

@RestController
@RequestMapping("ui")
class UIProfile {
    private static final Logger log = LoggerFactory.getLogger(UIProfile.class);
    private static final String URL = "profile";
    private static final String URLx = URL + "/{key}";
    /**
     * Returned by get when the key has no stored value, so a missing key still yields a JSON
     * object.
     */
    private static final String EMPTY = "{}";


    @Autowired
    private UserRoleService userRoleService;
    @Autowired
    private ConfigService configService;

    /**
     * Сохранить значение по ключу {key} в profile.json
     */
    @PostMapping(path = {URL, URLx})
    ResponseEntity<?> set(
            @PathVariable(value = "key", required = false) String key,
            @RequestBody String value
    ) {
        // The lock spans load, put and save; without it, two concurrent POSTs could each load the
        // old map, and the later save would drop the other's entry.
        synchronized (this) {
            try {
                Map<String, String> storage = load();
                storage.put(getKey(key), value);
                save(storage);
                return ResponseHelper.Ok();
            } catch (Exception e) {
                log.error(StackTrace.getPrintStackTrace(e, getClass()));
                return ResponseHelper.error(e, StackTrace.getFuncName(), getClass());
            }
        }
    }

    /**
     * Прочитать значение по ключу {key} из profile.json
     */
    @GetMapping(path = {URL, URLx})
    ResponseEntity<?> get(
            @PathVariable(value = "key", required = false) String key
    ) {
        synchronized (this) {
            try {
                // Stored text is sent back as-is under a JSON content type, so callers are
                // expected to post JSON values.
                return ResponseHelper.Ok(load().getOrDefault(getKey(key), EMPTY), ContentType.APPLICATION_JSON);
            } catch (Exception e) {
                log.error(StackTrace.getPrintStackTrace(e, getClass()));
                return ResponseHelper.error(e, StackTrace.getFuncName(), getClass());
            }
        }
    }

    /**
     * Удалить значение по ключу {key} из profile.json
     */
    @DeleteMapping(path = {URL, URLx})
    ResponseEntity<?> delete(
            @PathVariable(value = "key", required = false) String key
    ) {
        synchronized (this) {
            try {
                Map<String, String> storage = load();
                // The file is rewritten only when the key was actually present.
                if (storage.remove(getKey(key)) != null) save(storage);
                return ResponseHelper.Ok();
            } catch (Exception e) {
                log.error(StackTrace.getPrintStackTrace(e, getClass()));
                return ResponseHelper.error(e, StackTrace.getFuncName(), getClass());
            }
        }
    }

    private String getKey(final String key) {
        // Example: ".../profile/theme" uses the key "theme", while ".../profile" uses the name of
        // the user making the request.
        return (key != null && key.length() > 0) ? key : userRoleService.getUser().getName();
    }

    private File getFile() {
        return new File(configService.getPathFile(), "profile.json");
    }

    private Map<String, String> load() throws Exception {
        File file = getFile();
        // A missing file reads as an empty map, so the first POST creates the file.
        if (file.exists()) {
            try (InputStream inputStream = new FileInputStream(file)) {
                return new ObjectMapper().readValue(inputStream, HashMap.class);
            }
        } else
            return new HashMap<>();
    }

    private void save(final Map<String, String> storage) throws Exception {
        // FileOutputStream truncates the existing file, so the map written here replaces all
        // previous content.
        try (OutputStream outputStream = new FileOutputStream(getFile())) {
            outputStream.write(new ObjectMapper().writeValueAsBytes(storage));
        }
    }
}
