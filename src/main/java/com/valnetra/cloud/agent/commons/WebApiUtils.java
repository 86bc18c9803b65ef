/*
 * Builds Spring error responses whose ErrorRepresentation body holds the numeric status and the
 * caller's message, followed by ExceptionUtils.getMessage of the exception: its simple class name,
 * a colon and its message.
 */
package com.valnetra.cloud.agent.commons;

import com.valnetra.cloud.agent.commons.dto.ErrorRepresentation;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public final class WebApiUtils {
    private WebApiUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static ResponseEntity<?> build500Response(String msg, Exception e) {
        // A space always separates msg from the exception text, even when that text is empty.
        return ResponseEntity.internalServerError().body(new ErrorRepresentation(HttpStatus.INTERNAL_SERVER_ERROR.value(), msg + " " + ExceptionUtils.getMessage(e)));
    }

    public static ResponseEntity<?> build400Response(String msg, Exception e) {
        return ResponseEntity.badRequest().body(new ErrorRepresentation(HttpStatus.BAD_REQUEST.value(), msg + " " + ExceptionUtils.getMessage(e)));
    }
}
