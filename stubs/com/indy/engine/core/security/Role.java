package com.indy.engine.core.security;

/**
 * Stand-in for the runtime engine: the roles a user may have.
 */
public enum Role {
    Admin, Monitor, View, ExecuteAPI
}
