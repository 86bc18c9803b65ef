/*
 * Backs Spring Security's user lookup with one account whose name, password and role come from the
 * injected authentication settings. A lookup succeeds only when the requested name equals the
 * configured one; any other name raises UsernameNotFoundException.
 */
package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.auth.AuthenticationConfigurationParams;

import java.util.Optional;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class AuthUserService implements UserDetailsService {
    private static final Logger log = LoggerFactory.getLogger(AuthUserService.class);
    private final AuthenticationConfigurationParams authenticationConfigurationParams;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        Optional<UserDetails> userDetails = Optional.empty();
        // The match is exact and case-sensitive, so a name differing only in letter case is
        // rejected.
        if (authenticationConfigurationParams.getUsername().equals(username)) {
            // The {noop} prefix tells Spring Security's delegating password encoder to compare the
            // configured password as given, without hashing; the account always gets the ADMIN
            // role.
            userDetails = Optional.of(User.withUsername(authenticationConfigurationParams.getUsername())
                    .password("{noop}" + authenticationConfigurationParams.getPassword())
                    .roles("ADMIN")
                    .build());
        }
        return userDetails.orElseThrow(() -> new UsernameNotFoundException("User not found"));
    }
}
