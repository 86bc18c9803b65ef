package com.valnetra.cloud.agent.commons.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A free name/value option of a configuration request, such as the debug options.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AdvancedParam {

    private String name;

    private String value;
}
