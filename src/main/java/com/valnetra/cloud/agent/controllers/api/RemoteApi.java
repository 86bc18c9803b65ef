package com.valnetra.cloud.agent.controllers.api;

import com.valnetra.cloud.agent.commons.model.ssh.SshParameters;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Operations on the host that the SSH parameters name; they need a token.
 */
@RequestMapping({"/api/remote"})
public interface RemoteApi {

    @Operation(summary = "Returns the OS of a remote host",
            description = "Connects over SSH and returns the OS name, kernel version and architecture as uname gives them. The privateKey is Base64 encoded")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Operation completed successfully", content = @Content(mediaType = "application/json")),
            @ApiResponse(responseCode = "400", description = "Invalid parameters or the remote host could not be reached"),
            @ApiResponse(responseCode = "401", description = "Unauthorized")})
    @GetMapping(value = "/os")
    ResponseEntity<Object> getOsVersion(@Valid @RequestBody SshParameters sshParameters);
}
