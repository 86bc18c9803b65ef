/*
 * Groups credentials, backup and bucket settings, each checked through @Valid, and derives the
 * local S3 path from the bucket.
 */
package com.valnetra.cloud.agent.commons.model.aws;

import com.valnetra.cloud.agent.commons.dto.SensitiveDataHolder;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.Valid;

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
public class AwsParameters implements SensitiveDataHolder {

  @Valid
  protected AwsCredentials awsCredentials;
  @Valid
  protected AwsBackup awsBackup;
  @Valid
  protected AwsBucket awsBucket;

  /**
   * Joins the mount path and the prefix with a slash and makes the result absolute against the
   * working directory. For example, mount "mnt" and prefix "data", run from /opt, give
   * /opt/mnt/data.
   */
  public String buildFullS3fsPath() {
    return new File(MessageFormat.format("{0}/{1}",
        getAwsBucket().getS3LocalMountPath(),
        getAwsBucket().getS3BucketPrefix())).getAbsolutePath();
  }

  /**
   * Always one element: the secret key, or null when credentials are unset.
   */
  @Override
  public List<String> getSensitiveData() {
    return Stream.of(awsCredentials != null ? awsCredentials.getCredentialsSecretAccessKey() : null)
        .collect(Collectors.toList());
  }

}
