/*
 * Holds the settings for an Oracle virtual database and converts them into the configuration
 * objects that need a subset of them. Validation requires oracleHome, oracleDstSid, osUser, dbUser
 * and newDbPassword to be non-null and not blank, and equals and hashCode use only those five
 * fields. Jackson skips fields marked @JsonIgnore, so they keep their defaults unless code sets
 * them. The conversions receive trimmed values only if normaliseData has run first.
 */
package com.valnetra.cloud.agent.commons.model;

import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.SensitiveDataHolder;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class VdbOracleVariables implements SensitiveDataHolder {

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    @EqualsAndHashCode.Include
    private String oracleHome;

    @JsonIgnore
    private String oracleVersion;

    @JsonIgnore
    private String oracleSrcSid = "";

    @JsonIgnore
    private String dbUniqueName = "";

    private int parallelProcesses = 4;

    @JsonIgnore
    private boolean clusterDatabase = false;

    @JsonIgnore
    private boolean standby = false;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    @EqualsAndHashCode.Include
    private String oracleDstSid;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    @EqualsAndHashCode.Include
    private String osUser;

    @JsonIgnore
    private String osGroup = "";

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    @EqualsAndHashCode.Include
    private String dbUser;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}", message = "should not be empty.")
    @EqualsAndHashCode.Include
    private String newDbPassword;

    private String datafileRenameFrom = "";

    private String datafileRenameTo = "";

    /**
     * Throws NullPointerException if osUser, oracleSrcSid or oracleHome is null; oracleHome is
     * trimmed before it goes to Utils.removeTrailingSlash.
     */
    public void normaliseData() {
        osUser = osUser.trim();
        oracleSrcSid = oracleSrcSid.trim();
        oracleHome = Utils.removeTrailingSlash(oracleHome.trim());
    }

    /**
     * Empty strings stop normaliseData failing on a null oracleHome, but they still fail the
     * blank-check patterns, and dbUser stays null.
     */
    public VdbOracleVariables(String osUser, String osGroup) {
        this.osUser = osUser;
        this.osGroup = osGroup;

        this.oracleHome = "";
        this.oracleVersion = "";
        this.oracleDstSid = "";
        this.newDbPassword = "";
    }

    public VdbDatabaseConfiguration toDatabaseVariables() {
        return new VdbDatabaseConfiguration(oracleHome, oracleDstSid, osUser, osGroup, dbUniqueName);
    }

    public GiOracleVariables toGiOracleVariables() {
        return new GiOracleVariables("", oracleHome, oracleDstSid, osUser);
    }

    /**
     * The password is the only value given for masking, such as when VolumeStatus.updateDetails
     * rebuilds its details.
     */
    @Override
    public List<String> getSensitiveData() {
        return Collections.singletonList(newDbPassword);
    }
}
