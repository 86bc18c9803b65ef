package com.valnetra.cloud.agent.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The body of an error answer; details stay null when only a message is given.
 */
@Getter
@AllArgsConstructor
public class ErrorRepresentation {

    private final int status;

    private final String message;

    private final String details;

    public ErrorRepresentation(int status, String message) {
        this(status, message, null);
    }
}
