/*
 * Builds the Spring Security filter chain for the runtime HTTP server. When the user configuration
 * holds at least one user, each group of URLs gets a RuntimeAuthorizationManager. That manager
 * grants access only if the caller has one of the listed roles and, when remote hosts are
 * configured, the request comes from one of them. Without users, the chain only disables CSRF and
 * adds no authorization rules. Both branches then allow same-origin framing and register the
 * injected basic-auth provider. Host checks go through SafeWebSecurityExpressionRoot, which
 * resolves host names before matching addresses.
 */
package com.drarara.xdi.runtime.httpserver;

import com.indy.engine.Global;
import com.indy.engine.common.security.SecurityConfiguration;
import com.indy.engine.core.security.Role;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.security.servlet.EndpointRequest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.expression.WebSecurityExpressionRoot;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.IpAddressMatcher;

/**
 * Provides configuration of Spring Security.
 */
@Configuration
@EnableWebSecurity
public class SecurityConfig {

    /**
     * Registered on the chain in both branches, so it is present even when no users are
     * configured.
     */
    @Autowired
    private LegacyBasicAuthenticationProvider authProvider;

    private static final String UNIVERSAL_MATCH_PATTERN = "/**";

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // The whole rule set depends on this configuration being non-null and listing users; a
        // null or empty user list leaves every path without authorization rules.
        SecurityConfiguration conf = Global.getUserConfiguration();
        if (conf != null && !conf.getUsers().isEmpty()) {
            // Each authorizeHttpRequests call adds to the same ordered rule list, and the first
            // matching rule decides. Rules built with no roles, such as "/error" and health, still
            // enforce the allowed-host check.
            http
                .addFilter(new LegacyAnonymousAuthenticationFilter())

                .httpBasic(Customizer.withDefaults())
                .csrf(c -> c.disable())
                .authorizeHttpRequests(registry -> registry
                        .requestMatchers(new AntPathRequestMatcher("/error"))
                        .access(createAuthorizationManager()))

                .authorizeHttpRequests(registry -> registry
                        .requestMatchers(new AntPathRequestMatcher("/rest/DeliveryService/1/*"),
                        		new AntPathRequestMatcher("/rest/StambiaDeliveryService/1/*"),
                                new AntPathRequestMatcher("/wsi"), 
                                new AntPathRequestMatcher("/nonwsi"),
                                new AntPathRequestMatcher("/wsi/*"),
                                new AntPathRequestMatcher("/nonwsi/*"),
                                new AntPathRequestMatcher("/rest/DeliveryService/2/*"),
                                new AntPathRequestMatcher("/rest/StambiaDeliveryService/2/*"))
                        .access(createAuthorizationManager(Role.values())))
                .authorizeHttpRequests(registry -> registry
                        .requestMatchers(new AntPathRequestMatcher("/rest/DeliveryService/3/**"),
                        		new AntPathRequestMatcher("/rest/StambiaDeliveryService/3/**"))
                        .access(createAuthorizationManager(Role.values())))

                .authorizeHttpRequests(registry -> registry
                        .requestMatchers(new AntPathRequestMatcher("/swagger-ui/*"))
                        .access(createAuthorizationManager(Role.Monitor, Role.Admin, Role.ExecuteAPI)))
                .authorizeHttpRequests(registry -> registry
                        .requestMatchers(new AntPathRequestMatcher("/v3/api-docs/*"))
                        .access(createAuthorizationManager(Role.Monitor, Role.Admin, Role.ExecuteAPI)))

                .authorizeHttpRequests(registry -> registry
                        .requestMatchers(new AntPathRequestMatcher("/client/*"))
                        .access(createAuthorizationManager(Role.values())))

                .authorizeHttpRequests(registry -> registry
                        .requestMatchers(EndpointRequest.toAnyEndpoint().excluding("health"))
                        .access(createAuthorizationManager(Role.Admin, Role.Monitor)))
                .authorizeHttpRequests(registry -> registry	 
                        .requestMatchers(new AntPathRequestMatcher("/api/1/deliveries/**", HttpMethod.GET.name()),
                        		new AntPathRequestMatcher("/api/1/delivery-repositories/**", HttpMethod.GET.name()))
                        .access(createAuthorizationManager(Role.View, Role.Admin)))
                .authorizeHttpRequests(registry -> registry	 
                        .requestMatchers(new AntPathRequestMatcher("/api/1/deliveries/**", HttpMethod.POST.name()),
                        		new AntPathRequestMatcher("/api/1/deliveries/**", HttpMethod.DELETE.name()),
                        		new AntPathRequestMatcher("/api/1/deliveries/**", HttpMethod.PUT.name()))
                        .access(createAuthorizationManager(Role.Admin)))
                .authorizeHttpRequests(registry -> registry
                        .requestMatchers(EndpointRequest.to("health"))
                        .access(createAuthorizationManager()))

                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS));
        } else {
            // No users configured, no security
            http.csrf(c-> c.disable());
        }
        // Applied outside the branch, so pages may be framed by the same origin whether or not
        // security rules exist.
        http.headers(h -> h.frameOptions(f -> f.sameOrigin()));
		
        http
                .authenticationProvider(authProvider);

        return http.build();
    }

    /**
     * Reads the remote host list once per rule while the chain is built. Passing no roles disables
     * the role check, leaving only the host restriction; for example, createAuthorizationManager()
     * on "/error" grants any caller from an allowed host.
     */
    private AuthorizationManager<RequestAuthorizationContext> createAuthorizationManager(Role... roles) {
        return new RuntimeAuthorizationManager(Global.getRemoteHosts(), roles);
    }

    /**
     * Extends hasIpAddress to allow host names
     */
    static class SafeWebSecurityExpressionRoot extends WebSecurityExpressionRoot {

        SafeWebSecurityExpressionRoot(Supplier<Authentication> authentication, HttpServletRequest request) {
            super(authentication, request);
        }

        @Override
        public boolean hasIpAddress(String ipAddressOrHost) {
            try {
                String ipAddress = ipAddressOrHost.contains("/") ? ipAddressOrHost
                        : InetAddress.getByName(ipAddressOrHost).getHostAddress();
                IpAddressMatcher matcher = new IpAddressMatcher(ipAddress);
                return matcher.matches(request);
            } catch (IllegalArgumentException e) {
                if (e.getCause() instanceof UnknownHostException) {
                    return false;
                }
                throw e;
            } catch (UnknownHostException e) {
                return false;
            }
        }
    }

    /**
     * Grants a request only when both the role condition and the host condition hold; an empty
     * list for either one turns that condition off.
     */
    static class RuntimeAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext> {

        /**
         * The list is shared from Global and stored as given; emptiness is checked on each
         * request, not at construction.
         */
        private final List<String> allowedHosts;
        private final Role[] roles;

        RuntimeAuthorizationManager(List<String> allowedHosts, Role... roles) {
            this.allowedHosts = allowedHosts;
            this.roles = roles;
        }

        @Override
        public AuthorizationDecision check(Supplier<Authentication> auth, RequestAuthorizationContext context) {
            // A new root is created per request so that hasIpAddress inspects the current
            // request's remote address.
            WebSecurityExpressionRoot expressionRoot = new SafeWebSecurityExpressionRoot(auth, context.getRequest());
            boolean granted = check(expressionRoot);
            return new AuthorizationDecision(granted);
        }

        public boolean check(WebSecurityExpressionRoot expressionRoot) {

            // The role check runs first, and the host check, which may do a DNS lookup, only runs
            // when the role check passes.
            if (hasAnyAuthority(expressionRoot, roles) && hasAnyAllowedHost(expressionRoot)) {
                return true;
            }
            return false;
        }

        private boolean hasAnyAllowedHost(WebSecurityExpressionRoot expressionRoot) {
            // With no configured hosts, any client address is accepted.
            if (allowedHosts.isEmpty()) {
                return true;
            }
            // A request passes if any single entry matches, whether it is a range, an IP or a
            // resolved name.
            return allowedHosts.stream().anyMatch(expressionRoot::hasIpAddress);
        }

        private boolean hasAnyAuthority(WebSecurityExpressionRoot expressionRoot, Role... roles) {
            if (roles.length == 0) {
                return true;
            }
            // Role enum names are used directly as authority strings, for example Role.Admin
            // becomes "Admin", with no prefix added. The granted authorities must therefore carry
            // those exact names.
            return expressionRoot.hasAnyAuthority(
                    Arrays.stream(roles).map(Role::name).toArray(String[]::new));
        }
    }
}
