/*
 * Holds SSH connection settings: user, host, privateKey and a port limited to 1 through 65535.
 * decodeData treats the key as Base64 and replaces it in place with the decoded text, so
 * getSensitiveData reports whichever form is current.
 */
package com.valnetra.cloud.agent.commons.model.ssh;

import com.valnetra.cloud.agent.commons.dto.SensitiveDataHolder;

import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class SshParameters implements SensitiveDataHolder {

  private static final Logger log = LoggerFactory.getLogger(SshParameters.class);

  @NotNull(message = "should not be empty.")
  @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
  private String user;
  @NotNull(message = "should not be empty.")
  @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
  private String host;
  @NotNull(message = "should not be empty.")
  @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
  private String privateKey;
  @NotNull(message = "should not be empty.")
  @Min(value = 1, message = "should be positive")
  @Max(value = 0xFFFF, message = "should not be greater than 65535")
  private int port;

  /**
   * Decodes with the platform default charset. Invalid Base64 or a null key is only logged and
   * leaves privateKey unchanged. A second call would try to decode text that is already decoded,
   * so call it once.
   */
  public void decodeData() {
    try {
      byte[] decoded = Base64.getDecoder().decode(privateKey);
      privateKey = new String(decoded);
    } catch (Exception e) {
      log.error("Error during decoding privateKey", e);
    }
  }

  @Override
  public List<String> getSensitiveData() {
    // A single-element list holding the key as it is currently stored.
    return Collections.singletonList(privateKey);
  }
}
