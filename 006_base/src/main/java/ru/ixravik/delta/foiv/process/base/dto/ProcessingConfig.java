/*
 * Reports the running and active process counts, together with the list of active intervals, as a
 * JSON payload on ApiResult. The constructor stores the given list reference itself and accepts
 * null. ApiResult's code and message are left to its no-argument constructor.
 */
package ru.ixravik.delta.foiv.process.base.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import ru.ixravik.delta.foiv.common.dto.ApiResult;

@Getter
@NoArgsConstructor
@ToString
public class ProcessingConfig extends ApiResult {
    @JsonProperty("run_processes")
    private int runProcesses;
    @JsonProperty("active_processes")
    private int activeProcesses;
    @JsonProperty("active_itv")
    private List<ProcessingConfigActiveItv> activeItv;

    public ProcessingConfig(
            final int runProcesses,
            final int activeProcesses,
            final List<ProcessingConfigActiveItv> activeItv
    ) {
        this.runProcesses = runProcesses;
        this.activeProcesses = activeProcesses;
        this.activeItv = activeItv;
    }
}
