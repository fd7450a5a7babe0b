package ru.ixravik.delta.stubs.shell;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Part of the shell stand-in: what the shell holds as configuration and the plugins read (user
 * profile, user info, plugin params, sign keys, reference lists, download folder). It is read once
 * from the JSON file named by shell.settings (default: classpath:shell-settings.json); ${...}
 * placeholders in it are resolved from the environment, e.g. ${user.home}.
 */
@Component
public class ShellSettings {

    private final JsonNode root;

    public ShellSettings(@Value("${shell.settings:classpath:shell-settings.json}") String location,
                         ResourceLoader resourceLoader, Environment environment, ObjectMapper mapper) throws IOException {
        try (InputStream in = resourceLoader.getResource(location).getInputStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            root = mapper.readTree(environment.resolvePlaceholders(text));
        }
    }

    public JsonNode get(String name) {
        return root.path(name);
    }

    /**
     * Plugin params for the plugin id, or the "default" entry when that id has none.
     */
    public JsonNode params(String pluginId, String name) {
        JsonNode params = root.path("params");
        return (params.has(pluginId) ? params.path(pluginId) : params.path("default")).path(name);
    }

    /**
     * The folder where the shell keeps what it downloaded from the central office (metadata,
     * classifiers).
     */
    public Path downloadDir() {
        return Path.of(root.path("downloadDir").asText());
    }
}
