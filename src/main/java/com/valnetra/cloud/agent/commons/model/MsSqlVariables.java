/*
 * Carries the MS SQL instance, database, user, new password and version for a database operation.
 * Every field must be non-null and not blank, and getSensitiveData hands back only the new
 * password through SensitiveDataHolder.
 */
package com.valnetra.cloud.agent.commons.model;

import static lombok.AccessLevel.PUBLIC;

import com.valnetra.cloud.agent.commons.dto.SensitiveDataHolder;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor(access = PUBLIC)
@NoArgsConstructor
@Accessors(chain = true)
public class MsSqlVariables implements SensitiveDataHolder {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String instanceName;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String databaseName;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbUser;

    /**
     * Unlike the other fields, this pattern also caps length at 1 to 50 characters, so a
     * 51-character password fails validation.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}", message = "should not be empty.")
    private String newDbPassword;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbVersion;

    @Override
    public List<String> getSensitiveData() {
        // The list always has exactly one element.
        return Collections.singletonList(newDbPassword);
    }
}
