package com.valnetra.cloud.agent.commons.exception;

/**
 * Unchecked, so it passes through methods that declare nothing and reaches the controllers'
 * handlers.
 */
public class AgentException extends RuntimeException {

    public AgentException(String message) {
        super(message);
    }

    public AgentException(String message, Throwable cause) {
        super(message, cause);
    }

    public AgentException(Throwable cause) {
        super(cause);
    }
}
