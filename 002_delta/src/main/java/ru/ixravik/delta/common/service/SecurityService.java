package ru.ixravik.delta.common.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Токен текущего пользователя (режим oauth2), RestTemplate с передачей токена и адрес клиента запроса.
 */
@Service
public class SecurityService {

    private static final Logger log = LoggerFactory.getLogger(SecurityService.class);

    private static final String MODE_OAUTH2 = "oauth2";

    private static final String REMOTE_HOST_HEADER = "X-Remote-Host";

    private final ConfigService configService;

    /**
     * One RestTemplate serves every call. The interceptor reads the token per request, so the
     * header follows the security context of the thread that sends it.
     */
    private final RestTemplate restTemplate;

    public SecurityService(ConfigService configService) {
        this.configService = configService;
        this.restTemplate = new RestTemplateBuilder(template ->
            template.getInterceptors().add((request, body, execution) -> {
                String jwtToken = getJwtToken();
                if (jwtToken != null) {
                    request.getHeaders().add(HttpHeaders.AUTHORIZATION, "Bearer " + jwtToken);
                }
                return execution.execute(request, body);
            })
        ).build();
    }

    /**
     * Returns a token only when the authentication mode is "oauth2" and the current principal is a
     * Jwt. Otherwise it returns null.
     */
    public String getJwtToken() {
        if (MODE_OAUTH2.equalsIgnoreCase(configService.getAuth()) &&
                SecurityContextHolder.getContext().getAuthentication() != null &&
                SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof Jwt jwt) {
            log.trace("getJwtToken: jwt token found");
            return jwt.getTokenValue();
        }
        return null;
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    /**
     * Returns null outside a servlet request, for example on a background thread.
     */
    public String getRemoteHost() {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (servletRequestAttributes == null) {
            return null;
        }
        return servletRequestAttributes.getRequest().getHeader(REMOTE_HOST_HEADER);
    }
}
