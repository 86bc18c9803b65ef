package com.valnetra.cloud.agent.configuration;

import com.valnetra.cloud.agent.commons.auth.JwtAuthenticationEntryPoint;
import com.valnetra.cloud.agent.commons.auth.JwtAuthenticationFilter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@Configuration
@EnableWebSecurity
public class SecurityConfiguration {

    @Bean
    public JwtAuthenticationFilter jwtAuthenticationFilter() {
        return new JwtAuthenticationFilter();
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, JwtAuthenticationEntryPoint jwtAuthenticationEntryPoint) throws Exception {
        // With CSRF protection on, Spring Security would reject POST requests such as
        // /api/createToken that carry no CSRF token.
        http.csrf().disable()
                .exceptionHandling()
                .authenticationEntryPoint(jwtAuthenticationEntryPoint) //filling a basic 401 response to the client
                .and()
                .authorizeRequests(authz ->{
                    // The lambda cannot throw checked exceptions, so any exception is rethrown
                    // unchecked, and creating the filter-chain bean then fails.
                    try {
                        // Matchers are tried in order and the first match wins, so the open paths
                        // must stay ahead of anyRequest(); hasRole("ADMIN") checks for the
                        // authority "ROLE_ADMIN".
                        authz.
                                antMatchers("/",
                                        "/api/general/**",
                                        "/v3/api-docs/**",
                                        "/resources/**",
                                        "/api/createToken/**",
                                        "/api/swagger-ui/**",
                                        "/api/swagger/**").permitAll()
                                .antMatchers("/api/v1/**").hasRole("ADMIN")
                                .anyRequest().authenticated();
                    }catch (Exception e){
                        throw new RuntimeException(e);
                    }
                })
                .httpBasic();
        
        //Setting up the filter for checking our tokens at any given request for a URL that isn't specifically open to all
        http.addFilterBefore(jwtAuthenticationFilter(), UsernamePasswordAuthenticationFilter.class);

        return http.build();
    }

    /**
     * Returns the manager that Spring Boot's authentication configuration builds, so it can be
     * injected into controllers.
     */
    @Bean
    public AuthenticationManager authenticationManager(AuthenticationConfiguration authenticationConfiguration) throws Exception {
        return authenticationConfiguration.getAuthenticationManager();
    }
}
