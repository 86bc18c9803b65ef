package com.valnetra.cloud.agent.commons.model;

/**
 * Indicate storage type.
 */
public enum StorageType {
    /**
     * This enum includes FSX, unlike StorageTypeEnum, which validates SourceDatabase.storageType.
     */
    ISCSI, NFS, FSX
}
