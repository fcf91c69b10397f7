/*
 * Runs the application with engine.security pointing at a sample properties file and drives
 * requests through MockMvc to check authentication and authorization end to end. Each test sends
 * HTTP Basic credentials from the constants, or none, and asserts on the status, the headers or
 * the response body, which names the method, the path and the user. @DirtiesContext drops the
 * context afterwards, so the open-mode test starts a fresh one.
 */
package com.drarara.xdi.runtime.httpserver;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.indy.engine.core.security.Role;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * With the sample's users, logins, roles per path and allowed hosts guard the services.
 */
@SpringBootTest
@AutoConfigureMockMvc
@DirtiesContext
class UsersModeTest {

    static {
        // Set in a static initializer so the property exists before the Spring context starts; the
        // relative path resolves against the working directory.
        System.setProperty("engine.security", "stubs/security.properties");
    }

    /**
     * These logins must match users in that file; the assertions expect all four to authenticate
     * with these passwords.
     */
    private static final RequestPostProcessor ADMIN = httpBasic("admin", "adminpass");
    private static final RequestPostProcessor MONITOR = httpBasic("monitor", "monitorpass");
    private static final RequestPostProcessor VIEWER = httpBasic("viewer", "viewerpass");
    private static final RequestPostProcessor API = httpBasic("api", "apipass");

    @Autowired
    private MockMvc mvc;

    @Test
    void basicLoginChecksPasswordAndRole() throws Exception {
        mvc.perform(get("/rest/DeliveryService/1/x").with(API))
                .andExpect(content().string("GET /rest/DeliveryService/1/x by api"));
        // A wrong password gives 401, while a correct login lacking the needed role, as viewer on
        // /actuator/info, gives 403.
        mvc.perform(get("/rest/DeliveryService/1/x").with(httpBasic("api", "wrong"))).andExpect(status().isUnauthorized());
        mvc.perform(get("/actuator/info").with(VIEWER)).andExpect(status().isForbidden());
    }

    @Test
    void requestWithoutCredentialsIsAnonymous() throws Exception {
        // Health stays open without credentials, but a service path answers 401 with a Basic
        // challenge.
        mvc.perform(get("/actuator/health")).andExpect(status().isOk());
        mvc.perform(get("/rest/DeliveryService/3/a/b")).andExpect(status().isUnauthorized())
                .andExpect(header().string("WWW-Authenticate", "Basic realm=\"Realm\""));
    }

    @Test
    void rolesPerPath() throws Exception {
        // The same path allows reads to viewer but deletes only to admin.
        mvc.perform(get("/api/1/deliveries/x").with(VIEWER)).andExpect(status().isOk());
        mvc.perform(delete("/api/1/deliveries/x").with(VIEWER)).andExpect(status().isForbidden());
        mvc.perform(delete("/api/1/deliveries/x").with(ADMIN)).andExpect(content().string("DELETE /api/1/deliveries/x by admin"));
        mvc.perform(get("/actuator/info").with(MONITOR)).andExpect(status().isOk());
        // Swagger is open to monitor and closed to viewer.
        mvc.perform(get("/swagger-ui/index.html").with(MONITOR)).andExpect(status().isOk());
        mvc.perform(get("/swagger-ui/index.html").with(VIEWER)).andExpect(status().isForbidden());
        mvc.perform(get("/wsi").with(VIEWER)).andExpect(status().isOk());
        // A path outside every configured rule is denied even to admin.
        mvc.perform(get("/other").with(ADMIN)).andExpect(status().isForbidden());
    }

    @Test
    void allowedHosts() throws Exception {
        // A remote address outside the allowed hosts is forbidden even for admin.
        mvc.perform(get("/client/x").with(ADMIN).with(r -> {
            r.setRemoteAddr("192.0.2.1");
            return r;
        })).andExpect(status().isForbidden());
        // Built directly, allowing only localhost and requiring Admin, to check the granted case
        // without MockMvc.
        SecurityConfig.RuntimeAuthorizationManager localhostOnly =
                new SecurityConfig.RuntimeAuthorizationManager(List.of("localhost"), Role.Admin);
        assertThat(localhostOnly.check(() -> new TestingAuthenticationToken("admin", null, "Admin"),
                new RequestAuthorizationContext(new MockHttpServletRequest())).isGranted()).isTrue();
    }

    @Test
    void framesFromSameOriginAndNoSession() throws Exception {
        // No credentials are sent; only the frame header and the session are checked, not the
        // status.
        MvcResult result = mvc.perform(get("/client/x"))
                .andExpect(header().string("X-Frame-Options", "SAMEORIGIN")).andReturn();
        // getSession(false) returns null when nothing created a session, so handling left no
        // session behind.
        assertThat(result.getRequest().getSession(false)).isNull();
    }
}
