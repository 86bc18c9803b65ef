/*
 * Base for agent configuration payloads: a volume id, a parallelism level, and mount, advanced and
 * SSH settings, all under Bean Validation rules. It also holds a JSch session and a volume status
 * that are kept out of JSON. getSensitiveData gathers secret strings from the nested mount and SSH
 * parts, and subclasses extend that list.
 */
package com.valnetra.cloud.agent.commons.dto;

import com.valnetra.cloud.agent.commons.model.AdvancedParam;
import com.valnetra.cloud.agent.commons.model.MountConfiguration;
import com.valnetra.cloud.agent.commons.model.VolumeStatus;
import com.valnetra.cloud.agent.commons.model.ssh.SshParameters;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jcraft.jsch.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
abstract public class BaseConfiguration implements SensitiveDataHolder {
    @JsonIgnore
    protected Session session;

    @JsonIgnore
    protected VolumeStatus volumeStatus;

    /**
     * The lookahead rejects empty and whitespace-only text: "   " fails, while " a" passes.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    protected String volumeId;

    @NotNull(message = "should not be empty.")
    @Min(value = 1, message = "numeric, allowed range of 1 to 100, default 1")
    @Max(value = 100, message = "numeric, allowed range of 1 to 100, default 100")
    protected int parallelProcessNo = 1;

    @Valid
    protected MountConfiguration mountConfiguration;

    @Valid
    protected List<AdvancedParam> advancedParams = new ArrayList<>();

    @Valid
    protected SshParameters sshParameters;

    @Override
    @JsonIgnore
    public List<String> getSensitiveData() {
        // A null part adds an empty list through safeExtract; the mount entries come first, then
        // the SSH entries.
        return Stream.of(
                SensitiveDataHolder.safeExtract(mountConfiguration),
                SensitiveDataHolder.safeExtract(sshParameters))
                     .flatMap(Collection::stream)
                     .collect(Collectors.toList());
    }
}
