/*
 * Runs a Spring Cloud Gateway that requires OAuth2 login for every exchange, builds its routes
 * from a properties file in the user's home directory, and adds user identity headers to each
 * proxied request. customRouteLocator reads the file through readProperties, takes the "delta"
 * entry as the main upstream in uriMain, and turns "plugin.", "entrypoint." and other keys into
 * path and Referer routes that each relay the OAuth2 token. The global filter runs per request,
 * reads the web session, sets its idle timeout and adds the identity headers before passing the
 * request on.
 */
package ru.ixravik.delta.gateway;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpCookie;
import java.time.Duration;
import java.util.Base64;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.route.builder.RouteLocatorBuilder;
import org.springframework.cloud.security.oauth2.gateway.TokenRelayGatewayFilterFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.header.ReferrerPolicyServerHttpHeadersWriter;
import org.springframework.security.web.server.header.XFrameOptionsServerHttpHeadersWriter;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Configuration
public class GatewayConfig {

    /**
     * A key with this prefix names a plugin, and the rest of the key becomes the plugin name in
     * "/plugin/<name>".
     */
    public static final String PLUGIN_PREFIX = "plugin.";
    /**
     * Keys look like "entrypoint.<plugin>.<entry>", and the text between the prefix and the last
     * dot is the plugin name.
     */
    public static final String ENTRYPOINT_PREFIX = "entrypoint.";
    /**
     * Regex checked against the whole Referer header, so the Referer must end with "/delta", with
     * any scheme and host before it.
     */
    public static final String DELTA_PATTERN = ".*/delta";
    public static final String DELTA_PROPERTY = "delta";
    /**
     * Resolved once at class load from the JVM property user.home, for example "/home/u/.delta" on
     * Unix.
     */
    public static final String DELTA_DIR = System.getProperty("user.home") + File.separator + ".delta";
    public static final String DELTA_ROUTE_FILE = "delta.route";
    public static final String DELTA_ROUTE_PATH = DELTA_DIR + File.separator + DELTA_ROUTE_FILE;
    public static final String GATEWAY_STOP_FILE = "delta_gateway.stop";

    /**
     * Each apply() call yields a filter that forwards the logged-in user's OAuth2 access token to
     * the upstream.
     */
    @Autowired
    private TokenRelayGatewayFilterFactory filterFactory;

    /**
     * Holds minutes as text, and the SpEL default leaves it null, which the global filter replaces
     * with "120".
     */
    @Value("${server.session.idletime:#{null}}")
    private String idleTime;

    @Bean
    public SecurityWebFilterChain springSecurityFilterChain(ServerHttpSecurity http) throws Exception {
        // Any unauthenticated exchange is sent through OAuth2 login, and the SAME_ORIGIN referrer
        // policy still sends Referer on same-origin requests, which the Referer-matched routes
        // depend on.
        http.csrf().disable()
                .authorizeExchange()
                .anyExchange().authenticated()
                .and()
                .oauth2Login()
                .and()
                .headers()
                .frameOptions()
                .mode(XFrameOptionsServerHttpHeadersWriter.Mode.SAMEORIGIN)
                .referrerPolicy(ReferrerPolicyServerHttpHeadersWriter.ReferrerPolicy.SAME_ORIGIN);
        return http.build();
    }

  /**
   * Reads the file again on every call, and a missing file throws FileNotFoundException, which
   * aborts creation of the route bean.
   */
  private Properties readProperties() throws IOException {
    Properties properties = new Properties();
    File fileProperties = new File(DELTA_ROUTE_PATH);

    try (FileInputStream inputStream = new FileInputStream(fileProperties)) {
      // подключим файл конфигурации
      properties.load(inputStream);
    }
    return properties;
  }
    /**
     * Main upstream shared by the socket, font and delta routes, and overwritten each time the
     * route bean is built.
     */
    String uriMain = null;
    /**
     * With RefreshScope the bean is rebuilt on a refresh event, so an edited route file takes
     * effect without a restart.
     */
    @RefreshScope
    @Bean
    public RouteLocator customRouteLocator(RouteLocatorBuilder builder) throws IOException {
        RouteLocatorBuilder.Builder routeBuilder = builder.routes();

        // подключим файл конфигурации
        Properties properties = readProperties();

        // Null when the file has no "delta" key, for example while another process is still
        // writing it.
        uriMain = properties.getProperty(DELTA_PROPERTY);
        /**
         * Если адрес delta не прочитан, ждём и читаем файл ещё раз
         */

    if (uriMain == null) {
      // Waits 4 seconds and retries once only, so uriMain may still be null afterwards.
      try {
        Thread.sleep(4000);
        properties = readProperties();
        uriMain = properties.getProperty(DELTA_PROPERTY);

      } catch (InterruptedException e) {
        e.printStackTrace();
        // Sets the interrupt flag again so code up the stack can still see the interruption.
        Thread.currentThread().interrupt();
      }
    }



        routeBuilder
            .route("socket",
                r -> r.path("/socket/**").filters(f -> f.filters(filterFactory.apply())).uri(uriMain)
            )
                  .route("font",
                          r -> r.path("/Golostext**","/dxicons**").filters(f -> f.filters(filterFactory.apply())).uri(uriMain));


        // Properties is a Hashtable, so routes are added in hash order, not in the order the file
        // lists them.
        for (Object key : properties.keySet()) {
            /**
             * Наше плагинное
             */
            if (key.toString().startsWith(PLUGIN_PREFIX)) {
                    // Example: key "plugin.reports" gives name "reports" and path
                    // "/plugin/reports".
                    String pluginParameterName = key.toString().substring(PLUGIN_PREFIX.length());
                    String pluginPath = "/plugin/" + pluginParameterName;
                    String uri = properties.getProperty(key.toString());

                    // Case-insensitive substring test, so "plugin.x.Delta-KO" also matches and
                    // gets the form editor and service editing routes, each matched by path or by
                    // Referer.
                    if (key.toString().toLowerCase().contains(".delta-ko")) {

                        //top menu Форма
                        routeBuilder.route("form_editor_" + key.toString(),
                            r -> r.path("/delta/plugins/formeditor/**").or().header("Referer", DELTA_PATTERN + "/plugins/formeditor.*")
                                .filters(f -> f.filters(filterFactory.apply()))
                                .uri(uri));
                         //редактирование сервиса
                    routeBuilder.route("psd_service_" + key.toString(),
                            r -> r.path("/psd/service/**").or().header("Referer", ".*/psd/service.*")
                                    .filters(f -> f.filters(filterFactory.apply()))
                                    .uri(uri));
                    }

                    //сюда переходит с delta по Referer
                    routeBuilder.route("plugin_from_" + DELTA_PROPERTY + "_" + key.toString(),
                        r -> r.path(pluginPath + "/**").and().header("Referer", ".*/" + DELTA_PROPERTY)
                            .filters(f -> f.rewritePath(pluginPath, "/").filters(filterFactory.apply()))
                            .uri(uri));

                // Same path as the route above but with no Referer condition, for direct requests.
                // rewritePath treats pluginPath as a regex and replaces the match with "/".
                routeBuilder.route("plugin_" + key.toString(),
                      r -> r.path(pluginPath + "/**")
                                .filters(
                                    f -> f
                                        .rewritePath(pluginPath, "/")
                                        .filters(filterFactory.apply())
                                ).uri(uri)
                    );
                    // Routes any path whose Referer ends with pluginPath, such as scripts and
                    // styles loaded by a plugin page.
                    routeBuilder.route("inside_plugin_" + key.toString(),
                        ext -> ext.path("/**").and()
                            .header("Referer", ".*" + pluginPath)
                            .filters(f -> {
                                // No rewrite here, so the request path reaches the plugin as it
                                // is.
                                f.filters(filterFactory.apply());
                                return f;
                            }).uri(uri)
                    );

            } else if (key.toString().startsWith(ENTRYPOINT_PREFIX)) {
                // Example: "entrypoint.reports.main" gives plugin "reports" and entry "main". The
                // key needs a dot after the prefix, or substring throws and route building fails.
                String pluginName = key.toString().substring(ENTRYPOINT_PREFIX.length(), key.toString().lastIndexOf("."));
                String entryPointName = key.toString().substring(key.toString().lastIndexOf(".")+1);
                String entryPointValue = properties.getProperty(key.toString());

                String pluginPath = "/plugin/" + pluginName;
                // The entry point reuses the URI of its "plugin.<name>" key and is skipped if that
                // key is missing.
                String uri = properties.getProperty(PLUGIN_PREFIX + pluginName);
                if (uri != null && entryPointValue != null) {
                    System.out.println(pluginName + " : " + entryPointName + " => .*" + pluginPath + entryPointValue  + ", uri: " + uri);
                    // Requests whose Referer ends with pluginPath plus the entry value go to the
                    // plugin URI with that value appended, and the path is kept.
                    routeBuilder.route(key.toString(),
                            r -> r.path("/**").and().header("Referer", ".*" + pluginPath + entryPointValue)
                                    .filters(f -> f.filters(filterFactory.apply()))
                                    .uri(uri + entryPointValue));
                }
            } else if (!DELTA_PROPERTY.equals(key.toString())) {

                String uri = properties.getProperty(key.toString());
                routeBuilder.route(key.toString(), r -> r.path("/" + key.toString()+"/**")
                        .filters(
                                f -> f.filters(filterFactory.apply())
                        ).uri(uri)
                );
            }
        }

        // Only the exact path "/delta" is rewritten to "/". The second route sends any path whose
        // Referer ends with "/delta" to the main upstream.
        routeBuilder
            .route(DELTA_PROPERTY, r -> r.path("/" + DELTA_PROPERTY)
                .filters(
                    f -> f
                        .rewritePath("/delta", "/")
                        .filters(filterFactory.apply()))
                .uri(uriMain))
            // еще 1 клон маршрута
            .route("inside_" + DELTA_PROPERTY, ext -> ext.path("/**").and().header("Referer", DELTA_PATTERN)
                .filters(f -> {
                    f.filters(filterFactory.apply());
                    return f;
                }).uri(uriMain));
        System.out.println("Build routes");
        return routeBuilder.build();
    }

    /**
     * If the exchange has no principal, the map and flatMap steps do not run, and the final then
     * completes without calling the chain.
     */
    @Bean
    public GlobalFilter customGlobalFilter() {
        // The session is read with block() below, which a reactor-netty thread refuses.
        return (exchange, chain) -> exchange.getPrincipal()
                .publishOn(Schedulers.boundedElastic())
                .map(principal -> {
                    // Empty defaults mean principals that are not OAuth2 tokens are forwarded with
                    // empty identity headers.
                    String emailId = "";
                    String session = "";
                    String userName = "";
                    String remoteHost = "";

                    if (principal instanceof OAuth2AuthenticationToken) {
                        userName = principal.getName();
                        // block() waits for the session, which is allowed only because publishOn
                        // moved this work onto boundedElastic.
                        SecurityContextImpl context = (SecurityContextImpl) exchange.getSession().block()
                                .getAttribute("SPRING_SECURITY_CONTEXT");
                        DefaultOAuth2User oauthUser = (DefaultOAuth2User) context.getAuthentication().getPrincipal();

                        // Uses family_name first and falls back to name. If both are absent, the
                        // string concatenation below yields "null".
                        Object userNameObj = oauthUser.getAttributes().get("family_name");
                        if (userNameObj==null) userNameObj = oauthUser.getAttributes().get("name");

                        // Base64 keeps non-ASCII names valid as header values, and getBytes uses
                        // the platform default charset.
                        userName = Base64.getEncoder().encodeToString((""+userNameObj).getBytes());
                        emailId = Base64.getEncoder().encodeToString((""+oauthUser.getAttributes().get("email")).getBytes());
                        session = new HttpCookie("SESSION", exchange.getSession().block().getId()).toString();
                        remoteHost = exchange.getRequest().getRemoteAddress().getHostString();
                    }

                    WebSession ws = exchange.getSession().block();
                    // The field is set once, on the first request that finds it null, and later
                    // requests reuse that value.
                    if (idleTime==null) {
                        idleTime = "120";
                    }
                    // Long.valueOf throws NumberFormatException on non-numeric text, which fails
                    // the request. For example, "30" gives a 30-minute idle timeout.
                    ws.setMaxIdleTime(Duration.ofMinutes(Long.valueOf(idleTime)));

                    ServerWebExchange mutatedExchange = exchange.mutate().request(exchange.getRequest().mutate()
                            .header("X-Auth-Username", userName)
                            .header("X-Auth-Email", emailId)
                            .header("X-Remote-Host", remoteHost)
                            .build()).build();
                    // Tells the browser the session timeout in minutes, the same value applied to
                    // the session above.
                    exchange.getResponse().getHeaders().add("X-Idle-Time-Minutes",idleTime);
                    // The original exchange is left unchanged, and only this copy with the added
                    // headers goes down the chain.
                    return mutatedExchange;
                })
                .flatMap(chain::filter)
                .then(Mono.fromRunnable(() -> {
                }));
    }

}
