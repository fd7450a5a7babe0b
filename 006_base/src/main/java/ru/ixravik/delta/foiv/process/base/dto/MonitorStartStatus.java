/*
 * Carries the reply to a monitor start request: the inherited ApiResult code and message, plus the
 * running flag and the number of started processes.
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
 * Результат запуска монитора
 */
@Getter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorStartStatus extends ApiResult {
    /** Состояние монитора */
    @JsonProperty("started")
    private boolean started;
    /** Количество запущенных процессов */
    @JsonProperty("run_processes")
    private int runProcesses;

    /**
     * Also sets the inherited code and message, which the Lombok all-args constructor does not,
     * since it covers only this class's two fields.
     */
    public MonitorStartStatus(int code, String message, boolean started, int runProcesses) {
        super(code, message);
        this.started = started;
        this.runProcesses = runProcesses;
    }
}
