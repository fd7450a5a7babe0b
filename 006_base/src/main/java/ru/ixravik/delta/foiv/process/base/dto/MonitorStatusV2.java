/*
 * Carries the monitor's state as a JSON response built on ApiResult: whether it is started, set to
 * start automatically or stopping; the default process counts split by direction (two-way, in,
 * out); the process ceiling; and the running counts with the same split. Every field maps to a
 * snake_case JSON name through @JsonProperty. Lombok supplies the builder, getters and toString.
 * After construction only the stopping flag can change, because it alone has a setter.
 */
package ru.ixravik.delta.foiv.process.base.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import ru.ixravik.delta.foiv.common.dto.ApiResult;

@Builder
@Getter
@NoArgsConstructor
@ToString
public class MonitorStatusV2 extends ApiResult {
    @JsonProperty("started")
    private boolean started;
    @JsonProperty("auto_start")
    private boolean autoStart;
    @JsonProperty("def_proc_inout")
    private int defProcInout;
    @JsonProperty("def_proc_in")
    private int defProcIn;
    @JsonProperty("def_proc_out")
    private int defProcOut;
    @JsonProperty("max_processes")
    private int maxProcesses;
    @JsonProperty("run_processes")
    private int runProcesses;
    @JsonProperty("run_proc_inout")
    private int runProcInout;
    @JsonProperty("run_proc_in")
    private int runProcIn;
    @JsonProperty("run_proc_out")
    private int runProcOut;
    /**
     * The only mutable field, so a caller can mark the monitor as stopping on an object that is
     * already built.
     */
    @Setter
    @JsonProperty("stopping")
    private boolean stopping;

    /**
     * The parameters follow field order, and none of them is passed to ApiResult. Code and message
     * are therefore left as ApiResult's no-argument constructor sets them. Nothing checks that
     * runProcesses equals the sum of the three running direction counts.
     */
    public MonitorStatusV2(
            final boolean started,
            final boolean autoStart,
            final int defProcInout,
            final int defProcIn,
            final int defProcOut,
            final int maxProcesses,
            final int runProcesses,
            final int runProcInout,
            final int runProcIn,
            final int runProcOut,
            final boolean stopping
    ) {
        this.started = started;
        this.autoStart = autoStart;
        this.defProcInout = defProcInout;
        this.defProcIn = defProcIn;
        this.defProcOut = defProcOut;
        this.maxProcesses = maxProcesses;
        this.runProcesses = runProcesses;
        this.runProcInout = runProcInout;
        this.runProcIn = runProcIn;
        this.runProcOut = runProcOut;
        this.stopping = stopping;
    }
}
