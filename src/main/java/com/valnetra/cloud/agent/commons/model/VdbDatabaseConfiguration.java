/*
 * Holds a home path, a SID and an OS user, each of which must be non-blank. The OS group and the
 * unique name are kept out of JSON in both directions. normaliseData tidies the required fields
 * after they are set.
 */
package com.valnetra.cloud.agent.commons.model;

import com.valnetra.cloud.agent.commons.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class VdbDatabaseConfiguration {

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String oracleHome;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String oracleSid;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String osUser;

    /**
     * The field annotation and the annotated setter together keep osGroup out of serialized and
     * deserialized JSON.
     */
    @JsonIgnore
    private String osGroup = "";

    @JsonIgnore
    private String dbUniqueName = "";

    public void normaliseData() {
        // A null osUser, oracleSid or oracleHome throws NullPointerException here, so call this
        // only after validation has passed.
        this.osUser = this.osUser.trim();
        this.oracleSid = this.oracleSid.trim();
        // The home path is trimmed first and then passed to Utils.removeTrailingSlash, so " /u01/
        // " reaches the helper as "/u01/".
        this.oracleHome = Utils.removeTrailingSlash(this.oracleHome.trim());
    }

    @JsonIgnore
    public VdbDatabaseConfiguration setOsGroup(String osGroup) {
        this.osGroup = osGroup;
        return this;
    }

    @JsonIgnore
    public VdbDatabaseConfiguration setDbUniqueName(String dbUniqueName) {
        this.dbUniqueName = dbUniqueName;
        return this;
    }
}
