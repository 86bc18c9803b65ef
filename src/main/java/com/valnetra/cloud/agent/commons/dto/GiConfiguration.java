/*
 * Configuration for a GI run. It adds a volume type checked against VolumeType, plus database,
 * AWS, Oracle RDS and PDB settings, to the base volume settings. normaliseData changes the object
 * in place. equals and hashCode use only the mount and database configurations, and
 * getSensitiveData adds database, AWS and RDS secrets to the base list.
 */
package com.valnetra.cloud.agent.commons.dto;

import com.valnetra.cloud.agent.commons.model.GiDatabaseConfiguration;
import com.valnetra.cloud.agent.commons.model.OraclePdb;
import com.valnetra.cloud.agent.commons.model.OracleRDSParameters;
import com.valnetra.cloud.agent.commons.model.VolumeType;
import com.valnetra.cloud.agent.commons.model.aws.AwsParameters;
import com.valnetra.cloud.agent.commons.validation.BelongsToEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.Valid;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@ToString(callSuper = true)
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor
@Accessors(chain = true)
public class GiConfiguration extends BaseConfiguration {
    @BelongsToEnum(enumClasses = VolumeType.class, message = "Must be a member of VolumeType")
    private String volumeType;

    @Valid
    protected GiDatabaseConfiguration databaseConfiguration;

    @Valid
    protected AwsParameters awsParameters;

    @Valid
    protected OracleRDSParameters oracleRdsParameters;

    @Valid
    protected List<OraclePdb> oraclePdbParameters;

    /**
     * Needs volumeId and mountConfiguration to be non-null; sshParameters is optional and is
     * decoded only when present. For example, " disk7 " becomes "disk7".
     */
    public void normaliseData() {
        volumeId = volumeId.trim();
        mountConfiguration.normaliseData();

        if (sshParameters != null) {
            sshParameters.decodeData();
        }
    }

    /**
     * Two configurations with equal mount and database settings are equal even when the volume id,
     * type or credentials differ. This object's two getters must return non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GiConfiguration)) return false;
        GiConfiguration that = (GiConfiguration) o;
        return getMountConfiguration().equals(that.getMountConfiguration())
                && getDatabaseConfiguration().equals(that.getDatabaseConfiguration());
    }

    /**
     * Hashes the same two fields that equals compares, so equal objects give equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getMountConfiguration(), getDatabaseConfiguration());
    }

    @Override
    @JsonIgnore
    public List<String> getSensitiveData() {
        // Order is the base entries (mount, then SSH), then database, AWS and RDS;
        // oraclePdbParameters adds nothing.
        return Stream.of(super.getSensitiveData(),
                SensitiveDataHolder.safeExtract(databaseConfiguration),
                SensitiveDataHolder.safeExtract(awsParameters),
                SensitiveDataHolder.safeExtract(oracleRdsParameters))
                     .flatMap(Collection::stream)
                     .collect(Collectors.toList());
    }
}
