/*
 * Names a single Oracle pluggable database by pdbName; Lombok supplies getters, setters and
 * toString.
 */
package com.valnetra.cloud.agent.commons.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class OraclePdb {
    private String pdbName;
}
