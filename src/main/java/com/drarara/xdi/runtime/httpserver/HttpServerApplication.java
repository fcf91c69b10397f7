/*
 * Boots Spring Boot with component scanning over this package and com.indy.engine, so annotated
 * classes from both join one application context.
 */
package com.drarara.xdi.runtime.httpserver;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the runtime's HTTP server.
 */
@SpringBootApplication(scanBasePackages = {"com.drarara.xdi.runtime.httpserver", "com.indy.engine"})
public class HttpServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(HttpServerApplication.class, args);
    }
}
