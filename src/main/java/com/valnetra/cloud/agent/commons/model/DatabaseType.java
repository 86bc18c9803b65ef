/*
 * Fixed set of database source kinds, named as they stand.
 */
package com.valnetra.cloud.agent.commons.model;

public enum DatabaseType {
    GI_LIVE,
    GI_RMAN,
    GI_RMAN_STANDBY,
    PG_GI_LIVE,
    MSSQL_GI_LIVE,
    MSSQL_GI_NATIVE_BACKUP,
    RDS_ORA_GI_RMAN,
    RDS_MSSQL_GI_BACKUP
}
