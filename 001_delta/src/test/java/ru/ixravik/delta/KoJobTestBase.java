/*
 * Base for Spring Boot tests that starts the shell stub jar named by the shell.stub.jar system
 * property as a separate JVM on a free port and gives its address to the context as shell.url.
 * Once started, the stub is reused by every test context in the JVM.
 */
package ru.ixravik.delta;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The KO plugin as DeltaKoApplication joins it, on the PostgreSQL databases ko_test_psd and
 * ko_test_nsi (.ci/run creates them; -Dko.test.db=NAME picks NAME_psd and NAME_nsi), with the shell
 * stand-in from stubs/shell started once as its own process.
 */
@SpringBootTest(classes = DeltaKoApplication.class, properties = {
        "app.datasource.psd.url=jdbc:postgresql://localhost:5432/${ko.test.db:ko_test}_psd",
        "app.datasource.nsi.url=jdbc:postgresql://localhost:5432/${ko.test.db:ko_test}_nsi",
        "app.datasource.psd.password=postgres",
        "app.datasource.nsi.password=postgres",
        "delta.props.overwrite=true",
        "delta.check.nofile=false",
        "delta.check.locale=false"})
@AutoConfigureMockMvc
public abstract class KoJobTestBase {

    private static String shellUrl;

    @DynamicPropertySource
    static void shell(DynamicPropertyRegistry registry) throws Exception {
        // The supplier is resolved only when the property is read, and the static cache makes
        // every later context get the same URL.
        registry.add("shell.url", KoJobTestBase::startShell);
    }

    protected static synchronized String startShell() {
        if (shellUrl == null) {
            try {
                int port;
                // Binding port 0 lets the system pick a free port; the socket is closed so that
                // the child process can bind it.
                try (ServerSocket socket = new ServerSocket(0)) {
                    port = socket.getLocalPort();
                }
                Process shell = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                        "-jar", System.getProperty("shell.stub.jar"), "--server.port=" + port)
                        .redirectErrorStream(true).redirectOutput(new File("shell-stub.log")).start();
                // Destroys the child process when the test JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread(shell::destroy));
                shellUrl = "http://localhost:" + port;
                // Polls /ping every 100 ms, up to 600 times or about 60 seconds; after that the
                // URL is returned whether or not the stub answered.
                for (int i = 0; i < 600 && !answers(shellUrl + "/ping"); i++) {
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("shell stand-in did not start", e);
            }
        }
        return shellUrl;
    }

    private static boolean answers(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Only status 200 counts; a refused connection while the stub is booting ends in
            // IOException and false.
            return connection.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }
}
