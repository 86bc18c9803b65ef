/*
 * Wraps one volume identifier; validation rejects an id that is null, empty or only whitespace.
 */
package com.valnetra.cloud.agent.commons.dto;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class VolumeIdResponse {

    /**
     * The lookahead fails when the whole string is whitespace, and .+ needs at least one
     * character, so both "" and "   " are rejected.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    protected String id;

    private VolumeIdResponse() {
    }

    public VolumeIdResponse(final String id) {
        this.id = id;
    }
}
