/*
 * Request for a database version. The OS user and the database home must both be non-null and
 * non-blank, and the SSH parameters are validated in cascade. Lombok generates chained setters
 * that return this.
 */
package com.valnetra.cloud.agent.commons.dto;

import com.valnetra.cloud.agent.commons.model.ssh.SshParameters;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * DbVersionRequest represents a Request to return database version
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class DbVersionRequest {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String osUser;

    /**
     * The empty default fails the pattern, so a caller must set dbHome to pass validation.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbHome = "";

    @Valid
    protected SshParameters sshParameters;
}
