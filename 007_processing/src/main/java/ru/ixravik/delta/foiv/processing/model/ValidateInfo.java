/*
 * Mutable result of one validation, keyed by guid, carrying status, status type and message
 * through Lombok-generated members.
 */
package ru.ixravik.delta.foiv.processing.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Setter
@Getter
@ToString
@AllArgsConstructor
public class ValidateInfo {

    private String guid;
    private String status;
    private String statusType;
    private String message;

}
