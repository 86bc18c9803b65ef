/*
 * Database connection settings (port, credentials, service or SID) plus the OS user, database SID
 * and home directory, and a compression flag. The two validators throw IllegalArgumentException
 * and otherwise return this, so they can be chained after construction. equals and hashCode
 * compare port, service, sid and username case-insensitively and password exactly; compression and
 * the OS-side fields play no part. toString masks the password, and toDatabaseVariables copies the
 * OS-side fields into a GiOracleVariables.
 */
package com.valnetra.cloud.agent.commons.model;

import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.SensitiveDataHolder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
@AllArgsConstructor
@Data
@Accessors(chain = true)
public class GiDatabaseConfiguration implements SensitiveDataHolder {

    @NotNull(message = "should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private long port;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String username;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String password;

    private String service;
    private String sid;

    private String osUser;
    private String dbSid;
    private String dbHomeDir;

    private boolean compression;

    /**
     * Sets only the OS-side fields; port stays 0 and the credentials stay null, so Bean Validation
     * fails until they are filled in.
     */
    public GiDatabaseConfiguration(String dbSid, String dbHomeDir, String osUser) {
        this.dbSid = dbSid;
        this.dbHomeDir = dbHomeDir;
        this.osUser = osUser;
    }

    /**
     * Exactly one of service and sid must be non-null; only null is checked, so an empty string
     * counts as defined. Example: service "X" with sid null passes, while both null throws.
     */
    public GiDatabaseConfiguration validateSidAndService() {
        if (service != null && sid != null) {
            throw new IllegalArgumentException("Both service and sid cannot be defined, only one of them must be defined");
        }
        if (service == null && sid == null) {
            throw new IllegalArgumentException("both service and sid cannot be empty, only one of them must be defined");
        }
        return this;
    }

    /**
     * isBlank treats null, "" and whitespace as missing; the checks run in the order osUser,
     * dbSid, dbHomeDir, so only the first missing one is reported.
     */
    public GiDatabaseConfiguration validateOracleVariables() {
        if (StringUtils.isBlank(osUser)) {
            throw new IllegalArgumentException("'osUser' cannot be undefined!");
        }
        if (StringUtils.isBlank(dbSid)) {
            throw new IllegalArgumentException("'oraSid' cannot be undefined!");
        }
        if (StringUtils.isBlank(dbHomeDir)) {
            throw new IllegalArgumentException("'oraHomeDir' cannot be undefined!");
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GiDatabaseConfiguration)) return false;
        GiDatabaseConfiguration that = (GiDatabaseConfiguration) o;
        if (!Objects.equals(port, that.port)) return false;
        if (service != null ? !service.equalsIgnoreCase(that.service) : that.service != null) return false;
        if (sid != null ? !sid.equalsIgnoreCase(that.sid) : that.sid != null) return false;
        if (username != null ? !username.equalsIgnoreCase(that.username) : that.username != null) return false;
        return Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit port into an int by XORing its high and low halves; for port 1521 the
        // high half is zero, so the result starts at 1521.
        int result = (int) (port ^ (port >>> 32));
        // case-insensitive like equals
        result = 31 * result + (service != null ? service.toLowerCase(Locale.ROOT).hashCode() : 0);
        result = 31 * result + (sid != null ? sid.toLowerCase(Locale.ROOT).hashCode() : 0);
        result = 31 * result + (username != null ? username.toLowerCase(Locale.ROOT).hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Only connection fields are printed, with the password passed through Utils.maskPassword;
        // osUser, dbSid and dbHomeDir are left out.
        return new StringBuilder("GiDatabaseConfiguration{").append(", port=").append(port)
          .append(", compression=").append(compression).append(", service='").append(service).append('\'')
          .append(", sid='").append(sid).append('\'').append(", username='").append(username).append('\'')
          .append(", password='").append(password != null ? Utils.maskPassword(password) : "null").append('}')
          .toString();
    }

    public GiOracleVariables toDatabaseVariables() {
        // Lombok's all-args constructor follows field order, so the arguments map to oracleBase
        // (empty here), oracleHome, oracleSid and osUser.
        return new GiOracleVariables("", dbHomeDir, dbSid, osUser);
    }

    @Override
    public List<String> getSensitiveData() {
        // Only the password is reported, as an immutable one-element list that holds null when no
        // password is set.
        return Collections.singletonList(password);
    }
}
