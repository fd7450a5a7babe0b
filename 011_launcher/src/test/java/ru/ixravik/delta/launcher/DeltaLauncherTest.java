/*
 * Launches DeltaLauncher in a separate JVM whose working folder is a temporary home with
 * backend/lib, backend/update and a backend/jdk/bin/java shell script that records its arguments.
 * Each test arranges config files, lib folders or an update archive, launches, then checks the
 * files left behind and the recorded arguments in backend/started.txt. Together they cover merging
 * delta.config with delta.config.old, swapping lib_src into lib, unpacking
 * backend/update/update.zip, a start command from DELTA_START_CMD, and a missing splash image.
 */
package ru.ixravik.delta.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs DeltaLauncher.main in its own process inside a folder laid out as the launcher expects.
 * backend/jdk/bin/java is a script that records the arguments it is started with.
 */
class DeltaLauncherTest {

    @TempDir
    Path home;

    @Test
    void startsBackendAfterUpdateLibSwapAndConfigMerge() throws Exception {
        layout();
        Files.writeString(home.resolve("delta.config"), "server.port=8080\nnew.key=new\n");
        // The old config's port, 9123, is expected to win over the new file's 8080.
        Files.writeString(home.resolve("delta.config.old"), "server.port=9123\n");
        Files.createDirectories(home.resolve("backend/lib_src"));
        Files.writeString(home.resolve("backend/lib_src/new.jar"), "new lib");
        Files.writeString(home.resolve("backend/lib/old.jar"), "old lib");
        // The entry name is taken relative to home, so it lands in backend/README.txt.
        updateZip("backend/README.txt", "updated");

        assertEquals(0, launch(Map.of()));

        String args = started();
        assertTrue(args.contains("--server.port=9123"), args);
        // -Dloader.path=lib shows the backend started against the swapped lib folder.
        assertTrue(args.contains("-Dloader.path=lib"), args);
        // The splash image is copied from backend/lib into backend.
        assertTrue(Files.exists(home.resolve("backend/main_logo.png")));
        assertEquals("updated", Files.readString(home.resolve("backend/README.txt")));
        // The archive is removed once applied, leaving backend/update empty.
        assertEquals(0, home.resolve("backend/update").toFile().list().length);
        assertTrue(Files.exists(home.resolve("backend/lib/new.jar")));
        assertFalse(Files.exists(home.resolve("backend/lib/old.jar")));
        assertFalse(Files.exists(home.resolve("backend/lib_src")));
        assertFalse(Files.exists(home.resolve("delta.config.old")));
        // Keys of the old config keep their old values, and keys only in the new file are added.
        Properties merged = load(home.resolve("delta.config"));
        assertEquals("9123", merged.getProperty("server.port"));
        assertEquals("new", merged.getProperty("new.key"));
    }

    @Test
    void oldConfigAloneBecomesTheConfig() throws Exception {
        layout();
        Files.writeString(home.resolve("delta.config.old"), "server.port=9124\n");

        launch(Map.of());

        // With no delta.config, the old file is moved into place unchanged.
        assertTrue(started().contains("--server.port=9124"));
        assertFalse(Files.exists(home.resolve("delta.config.old")));
        assertEquals("9124", load(home.resolve("delta.config")).getProperty("server.port"));
    }

    @Test
    void emptyConfigTakesTheOldConfig() throws Exception {
        layout();
        // An empty delta.config is treated like a missing one.
        Files.writeString(home.resolve("delta.config"), "");
        Files.writeString(home.resolve("delta.config.old"), "server.port=9126\n");

        launch(Map.of());

        assertTrue(started().contains("--server.port=9126"));
    }

    @Test
    void updateScriptWithLongOutputEndsAndTheBackendStarts() throws Exception {
        layout();
        // The script prints 100000 lines; the launcher must still exit 0 and start the backend
        // with port 8080.
        updateZip("init.sh", "#!/bin/sh\nseq 100000\n");

        assertEquals(0, launch(Map.of()));

        assertTrue(started().contains("--server.port=8080"));
    }

    @Test
    void startCommandFromEnvironmentReplacesTheBuiltInStart() throws Exception {
        layout();
        Files.writeString(home.resolve("delta.config.old"), "server.port=9125\n");

        // The command runs in home, where custom.txt appears; delta.config.old stays and the java
        // script never runs.
        launch(Map.of("DELTA_START_CMD", "touch custom.txt"));

        waitFor(home.resolve("custom.txt"));
        assertTrue(Files.exists(home.resolve("delta.config.old")));
        assertFalse(Files.exists(home.resolve("backend/started.txt")));
    }

    @Test
    void missingSplashImageIsLoggedAndNothingStarts() throws Exception {
        layout();
        Files.delete(home.resolve("backend/lib/main_logo.png"));
        // The update archive is not a zip; with the image missing it is expected to stay
        // untouched, and an error_ file appears in home.
        Files.writeString(home.resolve("backend/update/update.zip"), "not used");

        launch(Map.of());

        try (var files = Files.list(home)) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("error_")));
        }
        assertTrue(Files.exists(home.resolve("backend/update/update.zip")));
        // Gives a late start half a second to show up before asserting that none happened.
        Thread.sleep(500);
        assertFalse(Files.exists(home.resolve("backend/started.txt")));
    }

    private void layout() throws IOException {
        Files.createDirectories(home.resolve("backend/lib"));
        Files.createDirectories(home.resolve("backend/update"));
        Files.createDirectories(home.resolve("backend/jdk/bin"));
        Files.write(home.resolve("backend/lib/main_logo.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        Files.writeString(home.resolve("backend/delta.jar"), "jar");
        Path java = home.resolve("backend/jdk/bin/java");
        // The script writes its arguments to started.txt in its working folder.
        Files.writeString(java, "#!/bin/sh\necho \"$@\" > started.txt\n");
        // Needs a POSIX file system to mark the script executable.
        Files.setPosixFilePermissions(java, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    /** A pending update archive holding one entry. */
    private void updateZip(String entry, String text) throws IOException {
        try (OutputStream os = Files.newOutputStream(home.resolve("backend/update/update.zip"));
             ZipOutputStream zip = new ZipOutputStream(os)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes());
            zip.closeEntry();
        }
    }

    private int launch(Map<String, String> env) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), DeltaLauncher.class.getName())
                .directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("launcher.out").toFile());
        // Removed first so a value in the build's own environment cannot change the start path;
        // tests that need it pass it through env.
        builder.environment().remove("DELTA_START_CMD");
        builder.environment().putAll(env);
        Process process = builder.start();
        // Fails if the launcher runs longer than 120 seconds; the exit code goes to the tests that
        // check it.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        return process.exitValue();
    }

    private String started() throws Exception {
        Path started = home.resolve("backend/started.txt");
        // Waits for the file rather than reading it at once, since the script may write it after
        // launch returns.
        waitFor(started);
        return Files.readString(started);
    }

    private static void waitFor(Path file) throws InterruptedException {
        // Up to 100 checks 100 ms apart, about 10 seconds.
        for (int i = 0; i < 100 && !Files.exists(file); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(file), file + " was not written");
    }

    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(file.toFile())) {
            properties.load(fis);
        }
        return properties;
    }
}
