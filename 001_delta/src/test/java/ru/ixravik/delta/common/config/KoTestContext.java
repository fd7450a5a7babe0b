/*
 * Builds a plain annotation-driven Spring context for tests, without Spring Boot, that holds
 * ConfigProperties and whatever beans the caller registers. The method first fills in a fixed set
 * of defaults, then lets the caller's props override them. The resulting map is added as the
 * highest-priority property source before the context is refreshed.
 */
package ru.ixravik.delta.common.config;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Test helper: a Spring context with the real ConfigProperties ("configService") bound to a
 * temporary working folder (user.dir) and the plugin's settings, plus the beans a test adds.
 */
public final class KoTestContext {

    private KoTestContext() {
    }

    public static AnnotationConfigApplicationContext start(Path userDir, Map<String, Object> props,
                                                           Consumer<AnnotationConfigApplicationContext> beans) {
        Map<String, Object> all = new HashMap<>();
        all.put("user.dir", userDir.toString());
        all.put("shell.url", "http://localhost:1");
        all.put("server.port", "0");
        all.put("plugin.name", "delta-ko");
        all.put("plugin.id", "delta-ko");
        all.put("plugin.version", "1.0.0");
        all.put("plugin.date", "01.08.2026");
        all.put("app.datasource.psd.driverClassName", "org.postgresql.Driver");
        all.put("app.datasource.nsi.driverClassName", "org.postgresql.Driver");
        all.put("jasypt.encryptor.password", "delta-ko");
        // Added after the defaults, so a caller's value for the same key replaces the default.
        all.putAll(props);
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        // addFirst puts these values ahead of system properties and environment variables, so the
        // user.dir given here wins over the JVM's own.
        ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", all));
        ctx.register(ConfigProperties.class);
        // The callback runs after ConfigProperties is registered and before refresh, because beans
        // must be registered before refresh creates them; the returned context is already
        // refreshed.
        beans.accept(ctx);
        ctx.refresh();
        return ctx;
    }
}
