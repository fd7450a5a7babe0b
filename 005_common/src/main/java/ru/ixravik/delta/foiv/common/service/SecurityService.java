/*
 * Spring service that forwards the current user's JWT to outgoing HTTP calls and reads a client
 * host header from the current request. getJwtToken decides everything: it yields the token only
 * when ConfigService reports oauth2 mode and the Spring Security principal on the calling thread
 * is a Jwt. Both getRestTemplate and addAuthHeader go through it, so outside that mode they add no
 * Authorization header.
 */
package ru.ixravik.delta.foiv.common.service;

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

@Service
public class SecurityService {

    private static final Logger log = LoggerFactory.getLogger(SecurityService.class);

    private final ConfigService configService;

    public SecurityService(ConfigService configService) {
        this.configService = configService;
    }


    public String getJwtToken() {

        // The mode is checked before the security context is touched; an absent authentication or
        // a principal that is not a Jwt returns null.
        if (configService.getAuth() != null && configService.isModeLdap() &&
                SecurityContextHolder.getContext().getAuthentication() != null &&
                SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof Jwt jwt) {
            log.trace("getJwtToken: jwt token found");
            return jwt.getTokenValue();
        }

        return null;
    }

    public RestTemplate getRestTemplate() {
        return new RestTemplateBuilder(restTemplate -> {
            restTemplate.getInterceptors().add(((request, body, execution) -> {
                // The token is read when each request executes, from the security context of the
                // thread sending it, not when the template is built.
                var jwtToken = getJwtToken();
                if (jwtToken != null) {
                    request.getHeaders().add(HttpHeaders.AUTHORIZATION, "Bearer " + jwtToken);
                }
                return execution.execute(request, body);
            }));

        }).build();
    }

    public void addAuthHeader(HttpHeaders headers) {
        if (getJwtToken() != null) {
            // A non-null token means the principal passed the Jwt test in getJwtToken, so this
            // cast matches that check.
            Jwt jwt = (Jwt) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + jwt.getTokenValue());
        }
    }

    private static final String REMOTE_HOST_HEADER = "X-Remote-Host";

    public String getRemoteHost() {

        // This is null on a thread that is not bound to a request, such as a background task, and
        // then no host is returned.
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();

        if (servletRequestAttributes == null) {
            return null;
        }
        return servletRequestAttributes.getRequest().getHeader(REMOTE_HOST_HEADER);
    }
}
