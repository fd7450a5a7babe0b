/*
 * Reports the result of a stop request like MonitorStopStatus, but also splits the running
 * processes into two-way, inbound and outbound counts. One constructor takes the counts from a
 * ProcessCount and also sets ApiResult's code and message. The other takes the four numbers
 * directly and sets no ApiResult fields.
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
public class MonitorStopStatusV2 extends ApiResult {
    @JsonProperty("started")
    private boolean started;
    @JsonProperty("run_processes")
    private int runProcesses;
    @JsonProperty("run_proc_inout")
    private int runProcInout;
    @JsonProperty("run_proc_in")
    private int runProcIn;
    @JsonProperty("run_proc_out")
    private int runProcOut;

    /**
     * runProcesses is taken from getCount, the sum of the three direction counts, so here the
     * total always matches its parts: a tally of 2/1/3 gives 6. A null processCount throws
     * NullPointerException.
     */
    public MonitorStopStatusV2(int code, String message, boolean started, ProcessCount processCount) {
        super(code, message);
        this.started = started;
        this.runProcesses = processCount.getCount();
        this.runProcInout = processCount.getCntInOut();
        this.runProcIn = processCount.getCntIn();
        this.runProcOut = processCount.getCntOut();
    }

    /**
     * Unlike the constructor above, this one does not tie runProcesses to the sum of the other
     * three counts.
     */
    public MonitorStopStatusV2(
            final boolean started,
            final int runProcesses,
            final int runProcInout,
            final int runProcIn,
            final int runProcOut
    ) {
        this.started = started;
        this.runProcesses = runProcesses;
        this.runProcInout = runProcInout;
        this.runProcIn = runProcIn;
        this.runProcOut = runProcOut;
    }
}
