/*
 * Records a discovered target by homeDirectory and osUser. Equality and hash use only
 * homeDirectory, so two entries with the same home and a different osUser are equal and collapse
 * in a set.
 */
package com.valnetra.cloud.agent.commons.model.db.discovery;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(of = {"homeDirectory"})
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class TargetOracleDiscovery {

  private String homeDirectory;
  private String osUser;
  @Override
  public String toString() {
    return "TargetOracleDiscovery(homeDirectory=" + this.getHomeDirectory() + ", osUser=" + this.getOsUser() + ")";
  }
}
