/*
 * Carries the reply to a monitor start request with process counts split by direction. It holds
 * the inherited ApiResult code and message, the running flag, the total, and separate in, out and
 * in-out counts, serialized under snake_case keys.
 */
package ru.ixravik.delta.foiv.process.base.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import ru.ixravik.delta.foiv.common.dto.ApiResult;

/**
 * Результат запуска монитора V2
 */
@Getter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorStartStatusV2 extends ApiResult {
    /** Состояние монитора */
    @JsonProperty("started")
    private boolean started;
    /** Количество запущенных процессов */
    @JsonProperty("run_processes")
    private int runProcesses;
    /** Количество запущенных процессов inout */
    @JsonProperty("run_proc_inout")
    private int runProcInout;
    /** Количество запущенных процессов in */
    @JsonProperty("run_proc_in")
    private int runProcIn;
    /** Количество запущенных процессов out */
    @JsonProperty("run_proc_out")
    private int runProcOut;

    /**
     * Copies four counts from processCount, which must not be null. runProcesses takes its total
     * from getCount rather than summing the three direction counts.
     */
    public MonitorStartStatusV2(int code, String message, boolean started, ProcessCount processCount) {
        super(code, message);
        this.started = started;
        this.runProcesses = processCount.getCount();
        this.runProcInout = processCount.getCntInOut();
        this.runProcIn = processCount.getCntIn();
        this.runProcOut = processCount.getCntOut();
    }
}
