/*
 * Holds the validated settings for one PostgreSQL cluster: cluster name, OS user, home directory,
 * database user, new password, version and port. Each required string must be non-blank, and the
 * port must lie between 1 and 65535. The data directory path is built from the version and the
 * cluster name. The settings can be mapped into a VdbDatabaseConfiguration, and the new password
 * is reported to SensitiveDataHolder consumers.
 */
package com.valnetra.cloud.agent.commons.model;

import com.valnetra.cloud.agent.commons.dto.SensitiveDataHolder;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class PostgresVariables implements SensitiveDataHolder {

    /**
     * The pattern rejects empty and whitespace-only values, so "  " fails and " a" passes.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String clusterName;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String osUser;

    /**
     * osGroup and dbVersion are left out of equals and hashCode, so instances that differ only in
     * these compare equal.
     */
    @EqualsAndHashCode.Exclude
    private String osGroup = "";

    /**
     * The empty default still fails the pattern, so an unset value is rejected.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbHomeDir = "";

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbUser = "";

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String newDbPassword = "";

    @EqualsAndHashCode.Exclude
    private int dbVersion;

    @NotNull(message = "should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private long port;

    public String getDataDir() {
        // The "#" number format stops locale grouping, so version 12 with cluster "main" gives
        // "/12/main", and 12000 stays "12000".
        return MessageFormat.format("/{0,number,#}/{1}", dbVersion, clusterName);
    }

    public VdbDatabaseConfiguration toDatabaseVariables() {
        // clusterName fills both the SID slot and the unique-name slot, and dbHomeDir becomes the
        // home.
        return new VdbDatabaseConfiguration(this.dbHomeDir, this.clusterName, this.osUser, this.osGroup, this.clusterName);
    }

    @Override
    public List<String> getSensitiveData() {
        // This is a one-element list with the new password only.
        return Collections.singletonList(newDbPassword);
    }
}
