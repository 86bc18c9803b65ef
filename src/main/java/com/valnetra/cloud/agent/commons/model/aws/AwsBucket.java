/*
 * Describes an S3 bucket, its local mount path and a prefix inside it. AwsParameters joins the
 * mount path and the prefix into one filesystem path.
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
public class AwsBucket {

  /**
   * The pattern on each field rejects empty and whitespace-only values, such as "  ".
   */
  @NotNull(message = "should not be empty.")
  @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
  private String s3BucketName;
  @NotNull(message = "should not be empty.")
  @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
  private String s3LocalMountPath;
  @NotNull(message = "should not be empty.")
  @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
  private String s3BucketPrefix;
}
