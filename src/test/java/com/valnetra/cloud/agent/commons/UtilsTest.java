package com.valnetra.cloud.agent.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valnetra.cloud.agent.commons.dto.ErrorRepresentation;
import com.valnetra.cloud.agent.commons.exception.AgentException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void sensitiveValuesStartingWithDollarOrBackslashAreMasked() {
        String masked = Utils.replaceSensitiveData("login $ecret and \\pass", () -> Arrays.asList("$ecret", "\\pass"));
        assertEquals("login $(len=6) and \\(len=5)", masked);
    }

    @Test
    void errorResponsesCarryNoStackTrace() {
        AgentException e = new AgentException("disk is gone");
        String body500 = ((ErrorRepresentation) WebApiUtils.build500Response("Failed.", e).getBody()).getMessage();
        String body400 = ((ErrorRepresentation) WebApiUtils.build400Response("Bad.", e).getBody()).getMessage();
        assertEquals("Failed. AgentException: disk is gone", body500);
        assertFalse(body400.contains("\tat "), body400);
    }
}
