/*
 * Checks a username and password against the users that Global reports and, on an exact match,
 * returns an authenticated token whose authorities are that user's role names. Spring Security
 * hands it only UsernamePasswordAuthenticationToken requests, the kind HTTP Basic logins produce.
 */
package com.drarara.xdi.runtime.httpserver;

import com.indy.engine.Global;
import com.indy.engine.common.security.SecurityConfiguration;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

/**
 * Authenticates HTTP Basic logins against the users the runtime engine is configured with.
 */
@Component
public class LegacyBasicAuthenticationProvider implements AuthenticationProvider {

    @Override
    public Authentication authenticate(Authentication authentication) {
        // Fetched on each call rather than cached here.
        SecurityConfiguration conf = Global.getUserConfiguration();
        if (conf != null) {
            for (SecurityConfiguration.User user : conf.getUsers()) {
                // Both compare case-sensitively; String.valueOf turns a null credential into the
                // text "null" instead of throwing.
                if (user.name().equals(authentication.getName())
                        && user.password().equals(String.valueOf(authentication.getCredentials()))) {
                    // Each role's enum name becomes an authority as is, with no ROLE_ prefix, and
                    // the returned token holds no credentials.
                    return UsernamePasswordAuthenticationToken.authenticated(user.name(), null,
                            user.roles().stream().map(role -> new SimpleGrantedAuthority(role.name())).toList());
                }
            }
        }
        // No configuration, an unknown name and a wrong password all end here, which a Basic login
        // answers with 401.
        throw new BadCredentialsException("Bad credentials");
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
