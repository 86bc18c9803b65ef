/*
 * A fixed set of states. The trailing comma after ERROR is legal Java.
 */
package com.valnetra.cloud.agent.commons.model;

public enum Status {
    ABSENT,
    IN_PROGRESS,
    UP,
    STOPPED,
    ERROR,
}
