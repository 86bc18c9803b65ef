/*
 * Login payload with a username and a password, each required non-null and non-blank. It has
 * getters and no setters, so its values can't change after it is built.
 */
package com.valnetra.cloud.agent.commons.dto;

import static lombok.AccessLevel.PRIVATE;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = PRIVATE)
@AllArgsConstructor
public class LoginRequest {

  @NotNull(message = "should not be empty.")
  @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
  private String username;

  @NotNull(message = "should not be empty.")
  @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
  private String password;

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
