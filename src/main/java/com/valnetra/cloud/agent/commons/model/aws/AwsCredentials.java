/*
 * Carries the access key id and the secret access key, both required and not blank. The secret is
 * the value that AwsParameters reports as sensitive data.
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
public class AwsCredentials {

  @NotNull(message = "should not be empty.")
  @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
  private String credentialsAccessKeyId;
  @NotNull(message = "should not be empty.")
  @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
  private String credentialsSecretAccessKey;
}
