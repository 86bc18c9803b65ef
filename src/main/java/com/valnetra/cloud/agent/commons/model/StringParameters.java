/*
 * A single parameter key, named in lower snake case.
 */
package com.valnetra.cloud.agent.commons.model;

@SuppressWarnings("SpellCheckingInspection")
public enum StringParameters {
    local_listener
}
