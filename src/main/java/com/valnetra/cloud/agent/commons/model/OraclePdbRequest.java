/*
 * Bundles the database SID, home directory, OS user and SSH connection details for a
 * pluggable-database request.
 */
package com.valnetra.cloud.agent.commons.model;

import static lombok.AccessLevel.PUBLIC;

import com.valnetra.cloud.agent.commons.model.ssh.SshParameters;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor(access = PUBLIC)
@NoArgsConstructor
@Accessors(chain = true)
public class OraclePdbRequest {

    @NotNull(message = "should not be empty.")
    private String dbSid;

    @NotNull(message = "should not be empty.")
    private String dbHomeDir;

    @NotNull(message = "should not be empty.")
    private String osUser;

    @NotNull
    private SshParameters sshParameters;

    /**
     * Decodes the SSH parameters in place when present; a null value is skipped here, though
     * validation still rejects it as NotNull.
     */
    public void normaliseData() {
        if (sshParameters != null) {
            sshParameters.decodeData();
        }
    }
}
