/*
 * Holds the per-database variables for Oracle, Postgres or MsSql on top of the inherited base
 * configuration, plus a same-host flag. normaliseData trims the volume id, normalises the mount
 * configuration and decodes SSH parameters when they are present. getSensitiveData merges the base
 * list with the lists from each variable holder. Equality and hashing look only at the mount
 * configuration and the Oracle variables.
 */
package com.valnetra.cloud.agent.commons.dto;

import com.valnetra.cloud.agent.commons.model.MsSqlVariables;
import com.valnetra.cloud.agent.commons.model.PostgresVariables;
import com.valnetra.cloud.agent.commons.model.VdbOracleVariables;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain = true)
@ToString(callSuper = true)
public class VdbConfiguration extends BaseConfiguration {

    @Setter
    private VdbOracleVariables oracleVariables;

    @Setter
    private PostgresVariables postgresVariables;

    @Setter
    private MsSqlVariables msSqlVariables;

    @Setter
    private boolean theSameHost = false;

    /**
     * volumeId and mountConfiguration must be non-null before this is called, or trim and
     * normaliseData throw NullPointerException; sshParameters is optional.
     */
    public void normaliseData() {
        this.volumeId = volumeId.trim();
        this.mountConfiguration.normaliseData();
        if (sshParameters != null) {
            this.sshParameters.decodeData();
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof VdbConfiguration)) return false;

        VdbConfiguration that = (VdbConfiguration) o;
        // Postgres and MsSql variables, theSameHost and the other base fields are ignored here,
        // and hashCode hashes the same two fields, so equal objects get equal hashes.
        return getMountConfiguration().equals(that.getMountConfiguration())
                && Objects.equals(getOracleVariables(), that.getOracleVariables());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getMountConfiguration(), getOracleVariables());
    }

    @JsonIgnore
    @Override
    public List<String> getSensitiveData() {
        return Stream.of(super.getSensitiveData(),
                SensitiveDataHolder.safeExtract(oracleVariables),
                SensitiveDataHolder.safeExtract(postgresVariables),
                SensitiveDataHolder.safeExtract(msSqlVariables)
        ).flatMap(Collection::stream).collect(Collectors.toList());
    }

    private VdbConfiguration() {
        super();
    }

    public VdbConfiguration(final VdbOracleVariables oracleVariables, final PostgresVariables postgresVariables,
            final MsSqlVariables msSqlVariables, final boolean theSameHost) {
        super();
        this.oracleVariables = oracleVariables;
        this.postgresVariables = postgresVariables;
        this.msSqlVariables = msSqlVariables;
        this.theSameHost = theSameHost;
    }
}
