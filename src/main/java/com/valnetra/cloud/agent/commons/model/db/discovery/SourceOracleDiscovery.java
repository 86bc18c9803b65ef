/*
 * Records a discovered source by homeDirectory, sid, osUser and port. Equality and hash use only
 * homeDirectory and sid, so entries that differ just in osUser or port count as duplicates in
 * sets.
 */
package com.valnetra.cloud.agent.commons.model.db.discovery;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(of = {"homeDirectory", "sid"})
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class SourceOracleDiscovery {

  private String homeDirectory;
  private String sid;
  private String osUser;
  private Integer port;

  @Override
  public String toString() {
    return "SourceOracleDiscovery(homeDirectory=" + this.getHomeDirectory() + ", sid=" + this.getSid() + ", osUser=" + this.getOsUser() + ", port=" + this.getPort() + ")";
  }
}
