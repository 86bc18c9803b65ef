/*
 * Reports the OS of a remote machine reached over SSH. Parameters posted in the body are validated
 * and changed in place by decodeData, then passed to InfoService. Any exception from this
 * controller's handlers becomes a 400 response with an ErrorRepresentation.
 */
package com.valnetra.cloud.agent.controllers;

import com.valnetra.cloud.agent.commons.dto.ErrorRepresentation;
import com.valnetra.cloud.agent.commons.model.ssh.SshParameters;
import com.valnetra.cloud.agent.controllers.api.RemoteApi;
import com.valnetra.cloud.agent.services.InfoService;

import javax.validation.Valid;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteController implements RemoteApi {
    private static final Logger log = LoggerFactory.getLogger(RemoteController.class);
    private final InfoService infoService;

    @Override
    public ResponseEntity<Object> getOsVersion(@Valid @RequestBody SshParameters sshParameters) {
        log.debug("call API: GET /api/remote/os");
        // This mutates sshParameters, so the service only ever sees the object after decoding.
        sshParameters.decodeData();
        return ResponseEntity.ok(infoService.getRemoteAgentOs(sshParameters));
    }

    @ExceptionHandler
    public ResponseEntity<?> catchAllExceptions(Exception e) {
        // The client gets the exception's message and that of its root cause; the stack trace
        // goes to the log only.
        log.error("call API: GET /api/remote/os failed", e);
        // The status 400 is sent both as the HTTP status and inside the body.
        return ResponseEntity.badRequest()
                .body(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                        ExceptionUtils.getMessage(e),
                        ExceptionUtils.getRootCauseMessage(e)));
    }

    public RemoteController(final InfoService infoService) {
        this.infoService = infoService;
    }
}
