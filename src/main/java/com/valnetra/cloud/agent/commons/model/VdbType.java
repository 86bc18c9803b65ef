/*
 * Lists the three database engines a virtual database may use.
 */
package com.valnetra.cloud.agent.commons.model;

public enum VdbType {
    ORACLE, POSTGRES, MSSQL
}
