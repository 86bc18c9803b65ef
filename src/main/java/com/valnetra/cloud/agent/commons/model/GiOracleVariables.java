/*
 * Oracle base, home, SID and OS user, each required to be non-null and not blank when validated.
 * normaliseData trims all four fields and passes the two directory paths through
 * Utils.removeTrailingSlash. Every field must be non-null first, or trim throws
 * NullPointerException.
 */
package com.valnetra.cloud.agent.commons.model;

import com.valnetra.cloud.agent.commons.Utils;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Accessors(chain = true)
public class GiOracleVariables {

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String oracleBase;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String oracleHome;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String oracleSid;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String osUser;

    public void normaliseData() {
        this.osUser = osUser.trim();
        this.oracleSid = oracleSid.trim();
        // Trimming comes before slash removal so that trailing whitespace after a slash, as in
        // "/u01/app/ ", does not hide the slash from removeTrailingSlash.
        this.oracleBase = Utils.removeTrailingSlash(this.oracleBase.trim());
        this.oracleHome = Utils.removeTrailingSlash(this.oracleHome.trim());
    }
}
