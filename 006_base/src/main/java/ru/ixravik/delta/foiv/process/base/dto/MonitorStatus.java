package ru.ixravik.delta.foiv.process.base.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import ru.ixravik.delta.foiv.common.dto.ApiResult;

/**
 * Состояние монитора
 */
@Getter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MonitorStatus extends ApiResult {
    /** Состояние автоматического режима обработки */
    @JsonProperty("started")
    private boolean started;
    /** Состояние режима автоматического запуска */
    @JsonProperty("auto_start")
    private boolean autoStart;
    /** Число процессов по умолчанию */
    @JsonProperty("def_processes")
    private int defProcesses;
    /** Максимальное число процессов */
    @JsonProperty("max_processes")
    private int maxProcesses;
    /** Количество запущенных процессов */
    @JsonProperty("run_processes")
    private int runProcesses;
    /** Признак завершения работы монитора */
    @JsonProperty("stopping")
    private boolean stopping;    // Монитор останавливается

    /**
     * Only setter in the class. The other fields are fixed once built, but stopping can be changed
     * on an existing status, and Jackson can use it to read "stopping".
     */
    @JsonProperty("stopping")
    public void setStopping(boolean stopping) {
        this.stopping = stopping;
    }
}
