/*
 * Holder for a file's report identifiers, report date and cryptographic settings, built through
 * the Lombok builder or either generated constructor.
 */
package ru.ixravik.delta.foiv.processing.model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TpkgOutFileApiDto {

    private Integer id;
    private Integer tpkgId;
    private String repType;
    private Integer stateId;
    private String fileName;
    private String guid;
    private String okud;
    private String formCode;
    private String regn;
    private String filn;
    private LocalDate dateReport;
    private LocalDateTime dateCreate;
    private Long reportId;
    /**
     * The generated equals and hashCode include cryptParams and cryptoOrders, so they rely on
     * those types' own equality.
     */
    private CryptParams cryptParams;
    private List<CryptoOrder> cryptoOrders;
}
