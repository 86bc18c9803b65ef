/*
 * Carries the Oracle variables and optional SSH parameters of a backup request. Only an Oracle
 * setup is recognised: getDbType and getDatabaseName both throw UnsupportedOperationException when
 * oracleVariables is null. getSensitiveData concatenates the lists from both holders, Oracle
 * first.
 */
package com.valnetra.cloud.agent.commons.model;

import com.valnetra.cloud.agent.commons.dto.SensitiveDataHolder;
import com.valnetra.cloud.agent.commons.model.ssh.SshParameters;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class DbBackupRequest implements SensitiveDataHolder {

    private VdbOracleVariables oracleVariables;
    private SshParameters sshParameters;

    public String getDbType(){
        if (null != this.oracleVariables) {
            return "Oracle";
        }
        throw new UnsupportedOperationException("No DB configuration specified");
    }

    public String getDatabaseName(){
        if (null != this.oracleVariables) {
            // The database name is whatever getOracleDstSid holds; no other source is consulted.
            return this.getOracleVariables().getOracleDstSid();
        }
        throw new UnsupportedOperationException("No DB configuration specified");
    }


    /**
     * Only the SSH parameters are decoded in place; the Oracle variables are left as received.
     */
    public void normaliseData() {
        if (sshParameters != null) {
            this.sshParameters.decodeData();
        }
    }

    @JsonIgnore
    @Override
    public List<String> getSensitiveData() {
        return Stream.of(
                SensitiveDataHolder.safeExtract(oracleVariables),
                SensitiveDataHolder.safeExtract(sshParameters)
        ).flatMap(Collection::stream).collect(Collectors.toList());
    }
}
