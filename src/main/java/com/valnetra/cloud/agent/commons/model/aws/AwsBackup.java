/*
 * Holds backup settings: a directory name that must be non-null and not blank, and a compression
 * flag. Its setters return the object itself, so calls can be chained.
 */
package com.valnetra.cloud.agent.commons.model.aws;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class AwsBackup {

  @NotNull(message = "should not be empty.")
  @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
  private String backupDirectoryName;
  @NotNull(message = "should not be empty.")
  private boolean backupCompress;
}
