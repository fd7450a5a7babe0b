/*
 * Describes one used_itv element of ProfileConfig: an identifier, an exchange type and boolean
 * flags for in, out and the two crypto settings, each false when its key is absent.
 */
package ru.ixravik.delta.foiv.process.base.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@Builder
@NoArgsConstructor
@ToString
public class ProfileConfigItv {
    @JsonProperty("itv_id")
    @Getter private String itvId;
    @JsonProperty("exchange_type")
    @Getter private String exchangeType;
    @JsonProperty("in_enable")
    @Getter private boolean inEnable;
    @JsonProperty("out_enable")
    @Getter private boolean outEnable;
    @JsonProperty("arch_crypto")
    @Getter private boolean archCrypto;
    @JsonProperty("cont_crypto")
    @Getter private boolean contCrypto;
}
