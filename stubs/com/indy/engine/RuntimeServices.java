package com.indy.engine;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the runtime's services: answers each request with its method, its path and its user.
 */
@RestController
public class RuntimeServices {

    @RequestMapping({"/rest/**", "/wsi/**", "/nonwsi/**", "/client/**", "/api/1/**"})
    public String answer(HttpServletRequest request, Principal user) {
        return request.getMethod() + " " + request.getRequestURI() + " by "
                + (user == null ? "anonymous" : user.getName());
    }
}
