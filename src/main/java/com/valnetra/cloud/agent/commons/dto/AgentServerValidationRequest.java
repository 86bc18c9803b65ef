package com.valnetra.cloud.agent.commons.dto;

import com.valnetra.cloud.agent.commons.model.ssh.SshParameters;

import lombok.Getter;

/**
 * The mount to try on the server that the SSH parameters reach.
 */
@Getter
public class AgentServerValidationRequest {

    private String mountOpt;

    private String source;

    private String target;

    private SshParameters sshParameters;
}
