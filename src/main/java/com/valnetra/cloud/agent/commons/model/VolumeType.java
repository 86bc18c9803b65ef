/*
 * Names the volume kinds. isStandby matches a configuration's volume type string exactly against
 * GI_RMAN_STANDBY's name, so a null type gives false.
 */
package com.valnetra.cloud.agent.commons.model;

import com.valnetra.cloud.agent.commons.dto.GiConfiguration;

public enum VolumeType {
    VDB, GI_LIVE, GI_RMAN, GI_RMAN_STANDBY, CLONE, DUPLICATE, MSSQL_GI_LIVE, MSSQL_GI_NATIVE_BACKUP, RDS_ORA_GI_RMAN, RDS_MSSQL_GI_BACKUP;

    public static boolean isStandby(GiConfiguration giConfiguration) {
        return GI_RMAN_STANDBY.name().equals(giConfiguration.getVolumeType());
    }
}
