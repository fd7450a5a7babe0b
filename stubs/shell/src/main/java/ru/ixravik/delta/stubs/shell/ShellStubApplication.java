package ru.ixravik.delta.stubs.shell;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * STAND-IN for the shell, the host platform that the FOIV and KO plugins call at their setting
 * shell.url. This is NOT the real shell: it answers only the routes that the plugins call, in the
 * forms they send and read, plus GET /ping. What the plugins post (log actions and events,
 * reports, attaches, out-types, transport packages, orders, mails, notifications) is kept in
 * memory with increasing ids and read back by the routes that read it; what the shell would hold
 * as configuration (profile, user info, plugin params, sign keys) comes from shell-settings.json.
 * The cryptography is the shell's own work and is not done here: the crypto routes hand the file
 * back unchanged, marked with the header X-Shell-Stub. Port: server.port (8080), on localhost.
 */
@SpringBootApplication
public class ShellStubApplication {

    public static void main(String[] args) {
        SpringApplication.run(ShellStubApplication.class, args);
    }
}
