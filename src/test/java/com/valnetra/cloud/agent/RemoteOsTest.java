package com.valnetra.cloud.agent;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.auth.AuthenticationConfigurationParams;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.ssh.SshParameters;
import com.valnetra.cloud.agent.services.ConnectionService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jcraft.jsch.Session;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * The remote OS job against a real SSH server on 127.0.0.1 that runs commands with the local
 * shell and accepts only a key made here.
 */
@SpringBootTest
@AutoConfigureMockMvc
class RemoteOsTest {

    private static SshServer sshd;
    private static String privateKeyPem;

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private AuthenticationConfigurationParams params;

    @Autowired
    private ConnectionService connectionService;

    @BeforeAll
    static void startSshServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair clientKey = generator.generateKeyPair();
        privateKeyPem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(clientKey.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";

        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPublickeyAuthenticator((user, key, session) -> key.equals(clientKey.getPublic()));
        sshd.setCommandFactory(new ProcessShellCommandFactory());
        sshd.start();
    }

    @AfterAll
    static void stopSshServer() throws Exception {
        sshd.stop(true);
    }

    private static SshParameters sshParameters(String host, int port) {
        return new SshParameters(System.getProperty("user.name"), host, privateKeyPem, port);
    }

    private ResultActions remoteOs(SshParameters sshParameters) throws Exception {
        sshParameters.setPrivateKey(Base64.getEncoder().encodeToString(sshParameters.getPrivateKey().getBytes(StandardCharsets.UTF_8)));
        return mockMvc.perform(get("/api/remote/os")
                .header("Authorization", "Bearer " + AgentApiTest.token(mockMvc, params))
                .contentType(MediaType.APPLICATION_JSON)
                .content(new ObjectMapper().writeValueAsString(sshParameters)));
    }

    @Test
    void remoteOsAnswersUnameOfTheHost() throws Exception {
        remoteOs(sshParameters("127.0.0.1", sshd.getPort()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.os").value(Utils.executeBashCommand("uname -s", null)))
                .andExpect(jsonPath("$.version").value(Utils.executeBashCommand("uname -r", null)))
                .andExpect(jsonPath("$.architecture").value(Utils.executeBashCommand("uname -m", null)));
    }

    @Test
    void unreachableHostOrEmptyHostAnswersBadRequest() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        remoteOs(sshParameters("127.0.0.1", closedPort))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.status").value(400))
                .andExpect(jsonPath("$.message", startsWith("AgentException: Error during fetching remote agent OS information")))
                .andExpect(jsonPath("$.message", not(containsString("\tat "))))
                .andExpect(jsonPath("$.details", not(containsString("\tat "))));
        remoteOs(sshParameters("", sshd.getPort())).andExpect(status().isBadRequest());
    }

    @Test
    void failingCommandThrowsOnlyWhenAskedTo() throws Exception {
        Session session = connectionService.openSession(sshParameters("127.0.0.1", sshd.getPort()));
        try {
            assertThrows(AgentException.class, () -> connectionService.execSshCommandWithMockedLogs(session, "false", true));
            connectionService.execSshCommandWithMockedLogs(session, "false", false);
        } finally {
            session.disconnect();
        }
    }
}
