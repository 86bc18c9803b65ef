/*
 * Request to validate a database: the Oracle SID, home and base and the OS user must be present,
 * and the SSH parameters are required and validated in cascade.
 */
package com.valnetra.cloud.agent.commons.dto;

import com.valnetra.cloud.agent.commons.model.ssh.SshParameters;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ValidationDatabaseRequest {

    /**
     * Only null is rejected here; unlike the other requests, empty or blank text passes.
     */
    @NotNull(message = "should not be empty.")
    private String oracleSid;

    @NotNull(message = "should not be empty.")
    private String oracleHome;

    @NotNull(message = "should not be empty.")
    private String oracleBase;

    @NotNull(message = "should not be empty.")
    private String osUser;

    @NotNull
    @Valid
    private SshParameters sshParameters;

}
