/*
 * Reports, as an ApiResult JSON payload, whether the monitor is still started after a stop request
 * and how many processes are running in total, with no split by direction.
 */
package ru.ixravik.delta.foiv.process.base.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import ru.ixravik.delta.foiv.common.dto.ApiResult;

@Builder
@Getter
@NoArgsConstructor
@ToString
public class MonitorStopStatus extends ApiResult {
    @JsonProperty("started")
    private boolean started;
    @JsonProperty("run_processes")
    private int runProcesses;

    /**
     * Fills ApiResult's code and message along with the two status fields.
     */
    public MonitorStopStatus(int code, String message, boolean started, int runProcesses) {
        super(code, message);
        this.started = started;
        this.runProcesses = runProcesses;
    }

    /**
     * Sets only the status fields and leaves code and message to ApiResult's no-argument
     * constructor.
     */
    public MonitorStopStatus(
            final boolean started,
            final int runProcesses
    ) {
        this.started = started;
        this.runProcesses = runProcesses;
    }
}
