/*
 * Request holding only optional SSH parameters; normaliseData decodes them in place and does
 * nothing when they are null.
 */
package com.valnetra.cloud.agent.commons.model;

import com.valnetra.cloud.agent.commons.model.ssh.SshParameters;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class DbDiscoveryRequest {
    private SshParameters sshParameters;

    public void normaliseData() {
        if (sshParameters != null) {
            this.sshParameters.decodeData();
        }
    }
}
