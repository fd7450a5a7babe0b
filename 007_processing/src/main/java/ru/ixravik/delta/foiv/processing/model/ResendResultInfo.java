/*
 * Mutable result of a resend, created through its Lombok builder or all-arguments constructor.
 */
package ru.ixravik.delta.foiv.processing.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The type Resend result info.
 */
@Builder
@AllArgsConstructor
@Getter
@Setter
@ToString
public class ResendResultInfo {

    /**
     * Boxed Boolean, so it may be null when left unset.
     */
    private Boolean status;
    private String text;
    private List<ErrorFileInfo> errorFiles;

}
