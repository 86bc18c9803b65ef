/*
 * Records whether a database is clustered and its log mode, with plain getters and setters.
 */
package com.valnetra.cloud.agent.commons.model;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class DbState {

    private boolean clusterDB;

    /**
     * The constructor and setter accept any value; null, empty or whitespace-only log modes are
     * rejected only when a Bean Validation validator runs.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String logMode;

    public DbState(boolean clusterDB, String logMode) {
        this.clusterDB = clusterDB;
        this.logMode = logMode;
    }

    public boolean isClusterDB() {
        return clusterDB;
    }

    public String getLogMode() {
        return logMode;
    }

    public void setClusterDB(boolean clusterDB) {
        this.clusterDB = clusterDB;
    }

    public void setLogMode(String logMode) {
        this.logMode = logMode;
    }
}
