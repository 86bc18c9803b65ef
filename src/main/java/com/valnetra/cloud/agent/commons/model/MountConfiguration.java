/*
 * Holds one storage mount request: where the export lives (ip, source), where it lands (target),
 * plus optional storage login and database details. Bean-validation annotations check the raw
 * input, and normaliseData tidies both paths. buildSource and buildFsxSource turn the fields into
 * an OS-specific mount source string, and getSensitiveData exposes the storage password through
 * SensitiveDataHolder.
 */
package com.valnetra.cloud.agent.commons.model;

import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.SensitiveDataHolder;
import com.valnetra.cloud.agent.commons.validation.BelongsToEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * equals and hashCode ignore mountOpt and racInstances, so two mounts with the same ip, paths and
 * storage details compare equal even if their options differ; chained setters return this.
 */
@Getter
@Setter
@EqualsAndHashCode(exclude = {"mountOpt", "racInstances"})
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@Accessors(chain = true)
public class MountConfiguration  implements SensitiveDataHolder {

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$", message = "invalid ip address")
    private String ip;

    // The lookahead rejects empty and whitespace-only strings, so "  " fails with the same message
    // as null.
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String source;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String target;

    private String mountOpt = "";

    // Kept as a String and checked against StorageType by the BelongsToEnum constraint.
    @BelongsToEnum(enumClass = StorageType.class, message = "Must be a member of StorageType")
    private String storageType;

    @Size(max = 255)
    private String iqn;

    @Size(max = 50)
    private String storageUser;

    @Size(max = 255)
    private String storagePassword;

    private String instanceName;

    // Defaults to ORACLE, so isOracle is true unless a caller sets another type.
    private VdbType vdbType = VdbType.ORACLE;

    private String racInstances = "";

    // Returns source unchanged, with no ip prefix, on Unix-like systems; any other OS throws
    // IllegalArgumentException naming os.name.
    public String buildFsxSource() {
        if (SystemUtils.IS_OS_UNIX) {
            return source;
        }

        throw new IllegalArgumentException(MessageFormat.format("''{0}'' OS is not supported!",
                System.getProperty("os.name")));
    }

    // Trims source and target before Utils.removeTrailingSlash; a null path throws
    // NullPointerException, so run it only after the NotNull checks pass.
    public void normaliseData() {
        this.source = Utils.removeTrailingSlash(this.source.trim());
        this.target = Utils.removeTrailingSlash(this.target.trim());
    }

    @JsonIgnore
    public boolean isRacToRac() {
        // A blank racInstances, including the empty default, means not RAC-to-RAC.
        return StringUtils.isNotBlank(racInstances);
    }

    @JsonIgnore
    public boolean isOracle() {
        return VdbType.ORACLE == vdbType;
    }

    public String buildSource() {
        if (SystemUtils.IS_OS_UNIX) {
            return ip + ":" + source;
        }

        if (SystemUtils.IS_OS_WINDOWS) {
            // UNC path: \\ip\share with backslash separators
            return MessageFormat.format("{0}{0}{1}{2}", File.separator, ip, source.replaceAll("/", "\\\\"));
        }

        throw new IllegalArgumentException(MessageFormat.format("''{0}'' OS is not supported!",
                System.getProperty("os.name")));
    }

    @Override
    public List<String> getSensitiveData() {
        // The single element is null when no storage password was set.
        return Collections.singletonList(storagePassword);
    }
}
