package com.valnetra.cloud.agent.commons.model.general;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The OS of a remote host as uname names it.
 */
@Getter
@AllArgsConstructor
public class AgentOS {

    private final String os;

    private final String version;

    private final String architecture;
}
