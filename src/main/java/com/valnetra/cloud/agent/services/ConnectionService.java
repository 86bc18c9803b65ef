package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.BaseConfiguration;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.VolumeStatus;
import com.valnetra.cloud.agent.commons.model.ssh.SshParameters;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Runs commands on and copies files to the hosts that the requests name, over SSH.
 */
@Service
public class ConnectionService {

    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final long CLOSE_POLL_MS = 20;

    /**
     * Logs in as the given user with the given private key (PEM text, already decoded). The host
     * key is not checked: the agent connects to whatever host its caller names.
     */
    public Session openSession(SshParameters sshParameters) throws JSchException {
        JSch jsch = new JSch();
        jsch.addIdentity(sshParameters.getUser(), sshParameters.getPrivateKey().getBytes(StandardCharsets.UTF_8), null, null);
        Session session = jsch.getSession(sshParameters.getUser(), sshParameters.getHost(), sshParameters.getPort());
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(CONNECT_TIMEOUT_MS);
        return session;
    }

    public String execSshCommand(Session session, String command, boolean failOnError, BaseConfiguration configuration) throws JSchException, IOException {
        return execSshCommand(session, command, failOnError, configuration.getVolumeStatus());
    }

    public String execSshCommand(Session session, String command, boolean failOnError, VolumeStatus status) throws JSchException, IOException {
        return execSshCommand(session, command, failOnError, status != null ? status.getLogs() : null);
    }

    /**
     * Returns stdout and stderr in the order they came, lines joined with '\n', as
     * Utils.executeBashCommand does on this host. A null list logs nothing.
     */
    public String execSshCommand(Session session, String command, boolean failOnError, List<String> logs) throws JSchException, IOException {
        if (logs != null) {
            logs.add(Utils.currentTimestampBlock("Execute the command: " + command));
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        try {
            channel.setCommand(command);
            channel.setInputStream(null);
            channel.setOutputStream(output, true);
            channel.setErrStream(output, true);
            channel.connect();
            while (!channel.isClosed()) {
                Thread.sleep(CLOSE_POLL_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while running the command: " + command);
        } finally {
            channel.disconnect();
        }
        String result = new BufferedReader(new StringReader(output.toString(StandardCharsets.UTF_8)))
                .lines().collect(Collectors.joining("\n"));
        int exitStatus = channel.getExitStatus();
        if (failOnError && exitStatus != 0) {
            throw new AgentException(MessageFormat.format("Command ''{0}'' failed with exit status {1}: {2}", command, exitStatus, result));
        }
        if (logs != null) {
            logs.add(Utils.currentTimestampBlock("Command output: " + result));
        }
        return result;
    }

    /**
     * For callers that keep no log: the log lines go to a list that is dropped.
     */
    public String execSshCommandWithMockedLogs(Session session, String command, boolean failOnError) throws JSchException, IOException {
        return execSshCommand(session, command, failOnError, new ArrayList<>());
    }

    /**
     * Uploads the local file; an existing remote directory receives it under its own name.
     */
    public void execScpCommand(Session session, String localPath, String remotePath) throws JSchException, IOException {
        ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
        try {
            channel.connect();
            channel.put(localPath, remotePath);
        } catch (SftpException e) {
            throw new IOException(MessageFormat.format("Failed to copy ''{0}'' to ''{1}'': {2}", localPath, remotePath, e.getMessage()), e);
        } finally {
            channel.disconnect();
        }
    }
}
