package com.indy.engine.common.security;

import com.indy.engine.core.security.Role;

import java.util.List;

/**
 * Stand-in for the runtime engine: the users it is configured with.
 */
public class SecurityConfiguration {

    private final List<User> users;

    public SecurityConfiguration(List<User> users) {
        this.users = users;
    }

    public List<User> getUsers() {
        return users;
    }

    /**
     * A user with a name, a password and its roles.
     */
    public record User(String name, String password, List<Role> roles) {
    }
}
