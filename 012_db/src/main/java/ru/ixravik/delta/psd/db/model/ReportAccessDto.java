/*
 * Carries one user's report access scope: the allowed form codes, BIC list and a report date
 * bound. Lombok @Data supplies accessors, equals, hashCode and toString.
 */
package ru.ixravik.delta.psd.db.model;

import lombok.Data;

import java.time.LocalDate;
import java.util.List;

@Data
public class ReportAccessDto {
    String user;
    List<String> formCodes;
    List<String> bics;
    LocalDate dateReportAfter;

    /**
     * Stores the lists by reference, so later changes to the caller's lists show through this
     * object.
     */
    public ReportAccessDto(String user, List<String> formCodes,
                           List<String> bics, LocalDate dateReportAfter) {
        this.user = user;
        this.formCodes = formCodes;
        this.bics = bics;
        this.dateReportAfter = dateReportAfter;
    }
}
