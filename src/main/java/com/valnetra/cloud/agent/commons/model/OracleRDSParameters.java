/*
 * Holds connection details for an Oracle RDS database: user, password, host, port and service
 * name, all required. getSensitiveData exposes only the password.
 */
package com.valnetra.cloud.agent.commons.model;

import com.valnetra.cloud.agent.commons.dto.SensitiveDataHolder;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor
@Accessors(chain = true)
public class OracleRDSParameters implements SensitiveDataHolder {

    /**
     * Each String field uses the same lookahead, so empty or whitespace-only input fails just like
     * null.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String user;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String password;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String hostname;

    /**
     * Must lie in 1–65535; since an int defaults to 0, a payload with no port fails the Min check.
     */
    @NotNull(message = "should not be empty.")
    @Min(value = 1L, message = "should be positive")
    @Max(value = 65535L, message = "should not be greater than 65535")
    private int port;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String serviceName;

    @Override
    public List<String> getSensitiveData() {
        // The single element is null if the password was never set.
        return Collections.singletonList(password);
    }
}
