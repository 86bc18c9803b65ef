/*
 * Serves two endpoints under /api/general, a path that SecurityConfiguration opens to all callers.
 * One returns agent version info, which is read once from ProcessService after construction and
 * kept in a field. The other reports the host's OS name, version and architecture from the JVM's
 * system properties.
 */
package com.valnetra.cloud.agent.controllers;

import com.valnetra.cloud.agent.controllers.api.GeneralApi;
import com.valnetra.cloud.agent.services.ProcessService;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class GeneralController implements GeneralApi {

    private static final Logger log = LoggerFactory.getLogger(GeneralController.class);

    /**
     * These strings become the JSON keys of the OS response.
     */
    private static final String OS_NAME = "OS_NAME";
    private static final String OS_VERSION = "OS_VERSION";
    private static final String OS_ARCH = "OS_ARCH";

    private Map<String, String> agentVersionInfo;
    private final ProcessService processService;

    /**
     * Runs after constructor injection, so processService is already set; the map is read only
     * once, so later changes are not seen until restart.
     */
    @PostConstruct
    public void init() {
        agentVersionInfo = processService.getArtifactVersion();
    }

    @Override
    public ResponseEntity<Map<String, String>> getAgentVersionInfo() {
        log.debug("call API: GET /api/general/version");
        // Every call returns the same cached map instance.
        return new ResponseEntity<>(agentVersionInfo, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Map<String, String>> getOsVersion() {
        log.debug("call API: GET /api/general/os");
        // ImmutableMap.of throws NullPointerException on a null value, and SystemUtils leaves a
        // constant null when its system property cannot be read.
        return new ResponseEntity<>(
                ImmutableMap.of(
                        OS_NAME, SystemUtils.OS_NAME,
                        OS_VERSION, SystemUtils.OS_VERSION,
                        OS_ARCH, SystemUtils.OS_ARCH),
                HttpStatus.OK);
    }

    public GeneralController(final ProcessService processService) {
        this.processService = processService;
    }
}
