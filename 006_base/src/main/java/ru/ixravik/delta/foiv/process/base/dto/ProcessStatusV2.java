/*
 * Reports active and idle process counts like ProcessStatus, adding for each a split into two-way,
 * inbound and outbound counts. The constructor copies its arguments as given and does not check
 * that a total equals the sum of its three parts.
 */
package ru.ixravik.delta.foiv.process.base.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import ru.ixravik.delta.foiv.common.dto.ApiResult;

@Getter
@NoArgsConstructor
@ToString
public class ProcessStatusV2 extends ApiResult {
    @JsonProperty("active")
    private int active;
    @JsonProperty("active_inout")
    private int activeInout;
    @JsonProperty("active_in")
    private int activeIn;
    @JsonProperty("active_out")
    private int activeOut;
    @JsonProperty("idle")
    private int idle;
    @JsonProperty("idle_inout")
    private int idleInout;
    @JsonProperty("idle_in")
    private int idleIn;
    @JsonProperty("idle_out")
    private int idleOut;

    /**
     * Takes the active total and its split first, then the idle total and its split. All eight
     * parameters are ints, so two arguments swapped by mistake still compile without warning.
     */
    public ProcessStatusV2(
            final int active,
            final int activeInout,
            final int activeIn,
            final int activeOut,
            final int idle,
            final int idleInout,
            final int idleIn,
            final int idleOut
    ) {
        this.active = active;
        this.activeInout = activeInout;
        this.activeIn = activeIn;
        this.activeOut = activeOut;
        this.idle = idle;
        this.idleInout = idleInout;
        this.idleIn = idleIn;
        this.idleOut = idleOut;
    }
}
