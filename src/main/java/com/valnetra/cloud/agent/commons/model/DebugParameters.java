/*
 * Debug option constant, named in lower case as it stands.
 */
package com.valnetra.cloud.agent.commons.model;

public enum DebugParameters {
    no_umount,
}
