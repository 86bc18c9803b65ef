/*
 * Contract for objects that can list their secret string values; safeExtract lets composite
 * holders merge nested lists without checking for null.
 */
package com.valnetra.cloud.agent.commons.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public interface SensitiveDataHolder {
    @JsonIgnore
    List<String> getSensitiveData();

    /**
     * Returns an immutable empty list for null, so the result can be streamed at once.
     */
    static List<String> safeExtract(SensitiveDataHolder sensitiveDataHolder) {
        return sensitiveDataHolder != null
                ? sensitiveDataHolder.getSensitiveData()
                : Collections.emptyList();
    }
}
