package com.valnetra.cloud.agent.controllers.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Open to all: SecurityConfiguration permits /api/general/**.
 */
@RequestMapping({"/api/general"})
public interface GeneralApi {

    @Operation(summary = "Returns the agent version",
            description = "Returns the artifact version and the build number of the running agent")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Operation completed successfully", content = @Content(mediaType = "application/json")),
            @ApiResponse(responseCode = "500", description = "Internal server error")})
    @GetMapping(value = "/version")
    ResponseEntity<Map<String, String>> getAgentVersionInfo();

    @Operation(summary = "Returns the OS of the agent host",
            description = "Returns the name, version and architecture of the OS the agent runs on")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Operation completed successfully", content = @Content(mediaType = "application/json")),
            @ApiResponse(responseCode = "500", description = "Internal server error")})
    @GetMapping(value = "/os")
    ResponseEntity<Map<String, String>> getOsVersion();
}
