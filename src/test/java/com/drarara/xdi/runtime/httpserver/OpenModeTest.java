/*
 * Starts the full application under MockMvc with no engine.security property set, and checks that
 * a POST carrying neither credentials nor a CSRF token still reaches a handler. @DirtiesContext
 * throws the context away afterwards, so UsersModeTest does not reuse it.
 */
package com.drarara.xdi.runtime.httpserver;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.web.servlet.MockMvc;

/**
 * With no users configured, everything goes through.
 */
@SpringBootTest
@AutoConfigureMockMvc
@DirtiesContext
class OpenModeTest {

    static {
        // Cleared in a static block so it happens before Spring builds the context, since
        // UsersModeTest sets it in the same JVM.
        System.clearProperty("engine.security");
    }

    @Autowired
    private MockMvc mvc;

    @Test
    void requestWithoutCredentialsOrCsrfTokenGetsThrough() throws Exception {
        // A body naming anonymous shows the request passed security with no principal.
        mvc.perform(post("/api/1/deliveries/x")).andExpect(content().string("POST /api/1/deliveries/x by anonymous"));
    }
}
