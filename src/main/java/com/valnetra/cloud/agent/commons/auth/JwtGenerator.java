package com.valnetra.cloud.agent.commons.auth;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Issues and reads back the HMAC-signed tokens; the secret must hold at least 32 bytes.
 */
@Component
public class JwtGenerator {
  private static final Logger log = LoggerFactory.getLogger(JwtGenerator.class);

  private final AuthenticationConfigurationParams authenticationConfigurationParams;

  public JwtGenerator(final AuthenticationConfigurationParams authenticationConfigurationParams) {
    this.authenticationConfigurationParams = authenticationConfigurationParams;
  }

  public String generateToken(Authentication authentication) {
    Date issuedAt = new Date();
    Date expiration = new Date(issuedAt.getTime()
        + TimeUnit.MINUTES.toMillis(authenticationConfigurationParams.getExpirationTimeInMinutes()));
    return Jwts.builder()
        .subject(authentication.getName())
        .issuedAt(issuedAt)
        .expiration(expiration)
        .signWith(signingKey())
        .compact();
  }

  /**
   * @return the subject of a token that is signed with our secret and not expired, else null
   */
  public String getUsernameFromToken(String token) {
    try {
      return Jwts.parser().verifyWith(signingKey()).build().parseSignedClaims(token).getPayload().getSubject();
    } catch (JwtException | IllegalArgumentException e) {
      log.debug("Token rejected: {}", e.getMessage());
      return null;
    }
  }

  private SecretKey signingKey() {
    return Keys.hmacShaKeyFor(authenticationConfigurationParams.getJwtTokenSecret().getBytes(StandardCharsets.UTF_8));
  }
}
