/*
 * An immutable pair of a wallet path and its source; bean validation requires both to be non-null.
 */
package com.valnetra.cloud.agent.commons.model;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class WalletConfiguration {
    @NotNull
    private final String path;

    @NotNull
    private final WalletSource source;

    public enum WalletSource {
        WALLET_ROOT, SQLNET
    }
}
