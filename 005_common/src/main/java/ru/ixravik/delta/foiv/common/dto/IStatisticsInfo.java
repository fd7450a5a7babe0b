/*
 * Read-only view of total and processed counts, overall and split into incoming and outgoing.
 */
package ru.ixravik.delta.foiv.common.dto;

public interface IStatisticsInfo {
    String getItvId();
    Integer getBranchId();
    Long getTotalCount();
    Long getProcessedCount();
    Long getTotalCountIn();
    Long getProcessedCountIn();
    Long getTotalCountOut();
    Long getProcessedCountOut();
}
