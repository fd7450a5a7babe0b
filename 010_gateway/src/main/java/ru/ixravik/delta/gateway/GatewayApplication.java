/*
 * Runs a Spring Cloud Gateway whose root page shows the signed-in OAuth2 user's name, client name
 * and attributes. Once the application is ready, it watches the GatewayConfig.DELTA_DIR directory
 * on the calling thread. A change to the route file refreshes the "customRouteLocator" bean and
 * then publishes a route refresh through GatewayRoutesRefresher. Creating the stop file ends the
 * watch and closes the context. The static timestamp and close flag carry state from one watch
 * event to the next.
 */
package ru.ixravik.delta.gateway;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.cloud.security.oauth2.gateway.TokenRelayGatewayFilterFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.annotation.RegisteredOAuth2AuthorizedClient;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

@SpringBootApplication
@Controller
public class GatewayApplication {

    /**
     * Fills the model that the "index" template reads from the authorized client and the
     * principal, after printing each granted authority to standard output.
     */
    @GetMapping("/")
    public String index(Model model, @RegisteredOAuth2AuthorizedClient OAuth2AuthorizedClient authorizedClient,
                        @AuthenticationPrincipal OAuth2User oauth2User) {
        oauth2User.getAuthorities().forEach(el -> System.out.println("#### :" + el.getAuthority()));
        model.addAttribute("userName", oauth2User.getName());
        model.addAttribute("clientName", authorizedClient.getClientRegistration().getClientName());
        model.addAttribute("userAttributes", oauth2User.getAttributes());
        return "index";
    }

    /**
     * Milliseconds of the last route refresh; starting at 0 lets the first route-file event always
     * pass the 2000 ms check.
     */
    private static long timeRestarting = 0;
    private static boolean isClose = false;

    @Autowired
    private ConfigurableApplicationContext context;
    @Autowired
    private TokenRelayGatewayFilterFactory filterFactory;
    @Autowired
    private RefreshScope refreshScope;

    @Autowired
    GatewayRoutesRefresher gatewayRoutesRefresher;

    private void startWatcher() throws IOException, InterruptedException {
        try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
        Path path = Paths.get(GatewayConfig.DELTA_DIR);
        path.register(watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY);

        WatchKey key;
        // take() blocks until the directory reports a key, so the close flag is only rechecked
        // after the next batch of events arrives.
        while ((key = watchService.take()) != null && !isClose) {
            for (WatchEvent<?> event : key.pollEvents()) {
                if (GatewayConfig.DELTA_ROUTE_FILE.equals(event.context().toString())) {
                    System.out.println(
                            "Event kind:" + event.kind()
                                    + ". File affected: " + event.context() + ".");
                    // Debounces bursts of events: after a refresh at t=10000, an event at 11500 is
                    // skipped because 1500 is not over 2000, while one at 12100 refreshes again.
                    if (System.currentTimeMillis() - timeRestarting > 2000) {
                        refresh();
                        timeRestarting = System.currentTimeMillis();
                    }
                } else if (GatewayConfig.GATEWAY_STOP_FILE.equals(event.context().toString())) {
                    // The context is closed only when this call really deletes the stop file; if
                    // deletion fails, the gateway keeps running and watching.
                    if (Paths.get(path.toString(), GatewayConfig.GATEWAY_STOP_FILE).toFile().delete()) {
                        isClose = true;
                        context.close();
                    }
                }
            }
            // Without the reset, the key stops queuing events and the directory would report
            // nothing further.
            key.reset();
        }

        }
    }

    public void refresh() {

        System.out.println("Restarting...");

        // The locator bean is refreshed before routes are republished, so the refresh event
        // rebuilds routes from the new locator.
        refreshScope.refresh("customRouteLocator");

        gatewayRoutesRefresher.refreshRoutes();
    }

    public static void main(String[] args) {
        SpringApplication.run(GatewayApplication.class, args);
    }

    /**
     * Starts once every bean, including the refresh scope, is ready, and then does not return
     * until the watch loop ends.
     */
    @EventListener(ApplicationReadyEvent.class)
    private void init() throws IOException, InterruptedException {
        System.out.println("Watcher");
        startWatcher();
    }

}
