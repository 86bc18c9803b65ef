/*
 * Holds the login username and password, the token lifetime in minutes and the JWT token secret.
 * Spring injects each value once through the constructor from the auth.config properties, and the
 * getters expose them read-only.
 */
package com.valnetra.cloud.agent.commons.auth;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationConfigurationParams {

  private final String username;
  private final String password;
  /**
   * A long count of minutes; Spring converts the property text to a number when it injects it.
   */
  private final long expirationTimeInMinutes;
  private final String jwtTokenSecret;

  /**
   * Every placeholder has no default, so a missing property stops the bean from being created at
   * startup.
   */
  public AuthenticationConfigurationParams(@Value("${auth.config.username}") String username,
                                           @Value("${auth.config.password}") String password,
                                           @Value("${auth.config.expirationTimeInMinutes}") long expirationTimeInMinutes,
                                           @Value("${auth.config.jwtTokenSecret}") String jwtTokenSecret) {
    this.username = username;
    this.password = password;
    this.expirationTimeInMinutes = expirationTimeInMinutes;
    this.jwtTokenSecret = jwtTokenSecret;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public long getExpirationTimeInMinutes() {
    return expirationTimeInMinutes;
  }

  public String getJwtTokenSecret() {
    return jwtTokenSecret;
  }

}
