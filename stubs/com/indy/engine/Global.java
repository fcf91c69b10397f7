/*
 * Reads the properties file named by the system property engine.security again on every call,
 * turning user.<name> entries into users with a password and roles, and remoteHosts into a
 * comma-separated host list.
 */
package com.indy.engine;

import com.indy.engine.common.security.SecurityConfiguration;
import com.indy.engine.core.security.Role;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the runtime engine: its users and allowed remote hosts, read at each call from the
 * properties file that the system property {@code engine.security} names.
 */
public final class Global {

    private Global() {
    }

    public static SecurityConfiguration getUserConfiguration() {
        Properties properties = load();
        if (properties == null) {
            return null;
        }
        List<SecurityConfiguration.User> users = new ArrayList<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("user.")) {
                List<String> values = split(properties.getProperty(key));
                users.add(new SecurityConfiguration.User(key.substring("user.".length()), values.get(0),
                        values.stream().skip(1).map(Role::valueOf).toList()));
            }
        }
        return new SecurityConfiguration(users);
    }

    public static List<String> getRemoteHosts() {
        Properties properties = load();
        return properties == null ? List.of() : split(properties.getProperty("remoteHosts", ""));
    }

    private static List<String> split(String value) {
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    private static Properties load() {
        String file = System.getProperty("engine.security");
        if (file == null) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(Path.of(file))) {
            Properties properties = new Properties();
            properties.load(reader);
            return properties;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
