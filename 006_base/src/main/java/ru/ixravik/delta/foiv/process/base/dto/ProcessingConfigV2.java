/*
 * Extends ApiResult with process counters and a list of active entries; Jackson fills the private
 * annotated fields through the no-argument constructor, since the class has no setters.
 */
package ru.ixravik.delta.foiv.process.base.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import ru.ixravik.delta.foiv.common.dto.ApiResult;

@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ProcessingConfigV2 extends ApiResult {
    /**
     * These counters are primitive ints, so any key missing from the JSON leaves its value at zero
     * rather than null.
     */
    @JsonProperty("run_processes")
    @Getter
    private int runProcesses;
    @JsonProperty("run_proc_inout")
    @Getter
    private int runProcInout;
    @JsonProperty("run_proc_in")
    @Getter
    private int runProcIn;
    @JsonProperty("run_proc_out")
    @Getter
    private int runProcOut;
    @JsonProperty("active_processes")
    @Getter
    private int activeProcesses;
    @JsonProperty("active_inout")
    @Getter
    private int activeInout;
    @JsonProperty("active_in")
    @Getter
    private int activeIn;
    @JsonProperty("active_out")
    @Getter
    private int activeOut;
    /**
     * Unlike the counters, this list stays null when the key is absent.
     */
    @JsonProperty("active_itv")
    @Getter
    private List<ProcessingConfigActiveItv> activeItv;
}
