package com.valnetra.cloud.agent;

import static org.hamcrest.Matchers.hasKey;
import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valnetra.cloud.agent.commons.auth.AuthenticationConfigurationParams;
import com.valnetra.cloud.agent.commons.auth.JwtGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * The jobs that need no SSH host, through the whole context and its security chain.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AgentApiTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private AuthenticationConfigurationParams params;

    static ResultActions login(MockMvc mockMvc, String username, String password) throws Exception {
        return mockMvc.perform(post("/api/createToken").contentType(MediaType.APPLICATION_JSON)
                .content(new ObjectMapper().createObjectNode().put("username", username).put("password", password).toString()));
    }

    static String token(MockMvc mockMvc, AuthenticationConfigurationParams params) throws Exception {
        String body = login(mockMvc, params.getUsername(), params.getPassword())
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return new ObjectMapper().readTree(body).get("authToken").asText();
    }

    @Test
    void loginAnswersTokenAndRefusesWrongOrEmptyCredentials() throws Exception {
        login(mockMvc, params.getUsername(), params.getPassword())
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.authToken").isNotEmpty());
        login(mockMvc, params.getUsername(), params.getPassword() + "x").andExpect(status().isUnauthorized());
        login(mockMvc, "", params.getPassword()).andExpect(status().isBadRequest());
    }

    /**
     * An empty body is refused by validation (400) only after the token let the request through.
     */
    @Test
    void protectedPathNeedsValidUnexpiredToken() throws Exception {
        String token = token(mockMvc, params);
        remoteOs("Bearer " + token).andExpect(status().isBadRequest());
        remoteOs(null).andExpect(status().isUnauthorized());

        String[] parts = token.split("\\.");
        String forgedClaims = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"sub\":\"admin\",\"exp\":4102444800}".getBytes(StandardCharsets.UTF_8));
        remoteOs("Bearer " + parts[0] + "." + forgedClaims + "." + parts[2]).andExpect(status().isUnauthorized());

        AuthenticationConfigurationParams expiring = new AuthenticationConfigurationParams(
                params.getUsername(), params.getPassword(), -1, params.getJwtTokenSecret());
        String expired = new JwtGenerator(expiring)
                .generateToken(new UsernamePasswordAuthenticationToken(params.getUsername(), null));
        remoteOs("Bearer " + expired).andExpect(status().isUnauthorized());
    }

    private ResultActions remoteOs(String authorization) throws Exception {
        return mockMvc.perform(get("/api/remote/os").contentType(MediaType.APPLICATION_JSON).content("{}")
                .headers(authorization == null ? new HttpHeaders() : authHeader(authorization)));
    }

    private static HttpHeaders authHeader(String value) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, value);
        return headers;
    }

    @Test
    void versionAnswersBuildVersionWithoutToken() throws Exception {
        mockMvc.perform(get("/api/general/version"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.artifactVersion", matchesPattern("\\d+\\.\\d+\\.\\d+.*")))
                .andExpect(jsonPath("$.buildNumber", matchesPattern("\\d{14}")));
    }

    @Test
    void osAnswersThisJvmsOsWithoutToken() throws Exception {
        mockMvc.perform(get("/api/general/os"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.OS_NAME").value(System.getProperty("os.name")))
                .andExpect(jsonPath("$.OS_VERSION").value(System.getProperty("os.version")))
                .andExpect(jsonPath("$.OS_ARCH").value(System.getProperty("os.arch")));
    }

    @Test
    void apiDocsListTheEndpointsWithoutToken() throws Exception {
        mockMvc.perform(get("/v3/api-docs"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.paths", hasKey("/api/createToken")))
                .andExpect(jsonPath("$.paths", hasKey("/api/general/version")))
                .andExpect(jsonPath("$.paths", hasKey("/api/general/os")))
                .andExpect(jsonPath("$.paths", hasKey("/api/remote/os")));
    }
}
