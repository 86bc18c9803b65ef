/*
 * Response that carries a database version string, set once through the constructor.
 */
package com.valnetra.cloud.agent.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class DbVersionResponse {
    private String dbVersion;
}
