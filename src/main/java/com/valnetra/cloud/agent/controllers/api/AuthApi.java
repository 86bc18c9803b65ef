/*
 * Declares the POST /api/createToken endpoint and its OpenAPI description. AuthController
 * implements it, and the mapping annotations here apply to that implementation. The path is on
 * SecurityConfiguration's open list, so callers need no token.
 */
package com.valnetra.cloud.agent.controllers.api;

import com.valnetra.cloud.agent.commons.dto.LoginRequest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * This /api prefix is joined with the method path to give /api/createToken.
 */
@RequestMapping({"/api"})
public interface AuthApi {

    @Operation(summary = "Creates JWT token if passed credentials are valid",
            description = "Create JWT token if passed credentials are valid. Username/password shouldn't be empty")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Operation completed successfully", content = @Content(mediaType = "application/json")),
            @ApiResponse(responseCode = "500", description = "Internal serrer error"),
            @ApiResponse(responseCode = "401", description = "Unauthorized")})
    @PostMapping(value = "/createToken")
    ResponseEntity<?> createToken(@Valid @RequestBody LoginRequest loginRequest);
}
