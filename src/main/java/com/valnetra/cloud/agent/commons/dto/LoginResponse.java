/*
 * Login reply holding the auth token, set only through the all-args constructor and read through
 * the getter.
 */
package com.valnetra.cloud.agent.commons.dto;

import static lombok.AccessLevel.PRIVATE;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = PRIVATE)
@AllArgsConstructor
public class LoginResponse {

  private String authToken;

  public String getAuthToken() {
    return authToken;
  }

}
