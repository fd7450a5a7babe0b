/*
 * Holds one element of the active_itv list in ProcessingConfigV2: an id plus string lists grouped
 * by enable, disable, active and suspend state for each direction.
 */
package ru.ixravik.delta.foiv.process.base.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@Builder
@NoArgsConstructor
@ToString
public class ProcessingConfigActiveItv {
    @JsonProperty("id")
    @Getter
    private String id;
    @JsonProperty("itv_enable")
    @Getter
    private List<String> itvEnable;
    @JsonProperty("itv_disable")
    @Getter
    private List<String> itvDisable;
    /**
     * The key and the field put their words in different orders, so for this list and the three
     * below the JSON name comes only from the annotation.
     */
    @JsonProperty("itv_in_active")
    @Getter
    private List<String> inItvActive;
    @JsonProperty("itv_out_active")
    @Getter
    private List<String> outItvActive;
    @JsonProperty("itv_in_suspend")
    @Getter
    private List<String> inItvSuspend;
    @JsonProperty("itv_out_suspend")
    @Getter
    private List<String> outItvSuspend;
}
