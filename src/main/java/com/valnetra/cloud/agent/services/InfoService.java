/*
 * Reports the remote host's operating system name, kernel release and hardware architecture by
 * running uname -s, -r and -m over a fresh SSH session. Any failure becomes an AgentException
 * carrying the cause, and the session is disconnected on every path.
 */
package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.general.AgentOS;
import com.valnetra.cloud.agent.commons.model.ssh.SshParameters;
import com.jcraft.jsch.Session;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class InfoService {

    private static final Logger log = LoggerFactory.getLogger(InfoService.class);

    private final ConnectionService connectionService;

    public AgentOS getRemoteAgentOs(SshParameters sshParameters) {
        Session session = null;
        try {
            session = connectionService.openSession(sshParameters);

            // All three commands share one session; trim removes the trailing newline that uname
            // prints.
            String os = connectionService.execSshCommandWithMockedLogs(session, "uname -s", true).trim();
            String version = connectionService.execSshCommandWithMockedLogs(session, "uname -r", true).trim();
            String architecture = connectionService.execSshCommandWithMockedLogs(session, "uname -m", true).trim();

            return new AgentOS(os, version, architecture);
        }catch (Exception e){
            // Also covers a failure to open the session, in which case session stays null and
            // nothing is disconnected.
            throw new AgentException("Error during fetching remote agent OS information: " + ExceptionUtils.getMessage(e), e);
        }finally {
            if (session != null) {
                session.disconnect();
            }
        }
    }

    public InfoService(final ConnectionService connectionService) {
        this.connectionService = connectionService;
    }
}
