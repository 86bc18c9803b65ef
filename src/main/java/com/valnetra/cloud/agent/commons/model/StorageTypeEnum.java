/*
 * The storage names accepted by SourceDatabase validation. It has only these two constants.
 */
package com.valnetra.cloud.agent.commons.model;

@SuppressWarnings("unused")
public enum StorageTypeEnum {
    ISCSI, NFS
}
