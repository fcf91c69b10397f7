package com.drarara.xdi.runtime.httpserver;

import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;

/**
 * Lets a request without credentials go on as an anonymous authentication.
 */
public class LegacyAnonymousAuthenticationFilter extends AnonymousAuthenticationFilter {

    public LegacyAnonymousAuthenticationFilter() {
        super("runtime-anonymous");
    }
}
