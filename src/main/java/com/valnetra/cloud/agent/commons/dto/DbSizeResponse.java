/*
 * Response that carries a database size as one long, set through the constructor.
 */
package com.valnetra.cloud.agent.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class DbSizeResponse {
    private long size;
}
