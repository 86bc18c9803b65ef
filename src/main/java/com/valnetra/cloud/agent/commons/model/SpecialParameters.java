/*
 * A fixed set of parameter keys, some named in lower snake case.
 */
package com.valnetra.cloud.agent.commons.model;

@SuppressWarnings("SpellCheckingInspection")
public enum SpecialParameters {
    PostSqlScriptPath,
    PreOsScriptPath,
    PostOsScriptPath,
    MainPoolVdbCustomId,
    acc_nid_target,
    acc_debug
}
