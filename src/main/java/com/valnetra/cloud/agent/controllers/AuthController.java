/*
 * Issues a JWT for a username and password. The AuthenticationManager checks the credentials, and
 * the result is stored in the current security context. The user is then loaded again through
 * AuthUserService, and JwtGenerator builds the token from the Authentication. The token is
 * returned inside a LoginResponse with status 200.
 */
package com.valnetra.cloud.agent.controllers;

import com.valnetra.cloud.agent.commons.auth.JwtGenerator;
import com.valnetra.cloud.agent.commons.dto.LoginRequest;
import com.valnetra.cloud.agent.commons.dto.LoginResponse;
import com.valnetra.cloud.agent.controllers.api.AuthApi;
import com.valnetra.cloud.agent.services.AuthUserService;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AuthController implements AuthApi {
    private static final Logger log = LoggerFactory.getLogger(AuthController.class);
    private final AuthenticationManager authenticationManager;
    private final AuthUserService authUserService;
    private final JwtGenerator jwtGenerator;

    @Override
    public ResponseEntity<?> createToken(@Valid @RequestBody LoginRequest loginRequest) {
        // For bad credentials, authenticate throws, so none of the later steps run and no token is
        // produced.
        Authentication authentication = authenticationManager.authenticate(
                new UsernamePasswordAuthenticationToken(loginRequest.getUsername(), loginRequest.getPassword()));

        // Stores the authentication for the rest of this request's thread.
        SecurityContextHolder.getContext().setAuthentication(authentication);

        authUserService.loadUserByUsername(loginRequest.getUsername()); //triggers exception if not exists

        // The token is derived from the authenticated object, not from the raw request fields.
        String token = jwtGenerator.generateToken(authentication);

        return new ResponseEntity<>(new LoginResponse(token), HttpStatus.OK);
    }

    /**
     * Dependencies come in through the constructor, so all three fields are set before createToken
     * can run.
     */
    public AuthController(final AuthenticationManager authenticationManager, final AuthUserService authUserService, final JwtGenerator jwtGenerator) {
        this.authenticationManager = authenticationManager;
        this.authUserService = authUserService;
        this.jwtGenerator = jwtGenerator;
    }
}
