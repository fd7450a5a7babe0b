package ru.ixravik.delta.foiv.processing.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Статистика обработки. Результаты обработки.
 */
@Getter
@Setter
@AllArgsConstructor
@ToString
@Builder
public class StatisticsInfo {
    /**
     * itv id контрагента.
     */
    private String itvId;
    /**
     * Код контрагента.
     */
    private String strId;
    /**
     * Общее количество файлов.
     */
    private Long totalCount;
    /**
     * Количество обработанных файлов.
     */
    private Long processedCount;
    /**
     * Количество необработанных файлов.
     */
    private Long wrongCount;
    /**
     * Количество входящих файлов.
     */
    private Long totalCountIn;
    /**
     * Количество обработанных входящих файлов.
     */
    private Long processedCountIn;
    /**
     * Количество не обработанных входящих файлов.
     */
    private Long wrongCountIn;
    /**
     * Количество исходящих файлов.
     */
    private Long totalCountOut;
    /**
     * Количество обработанных исходящих файлов.
     */
    private Long processedCountOut;
    /**
     * Количество необработанных исходящих файлов.
     */
    private Long wrongCountOut;
}
