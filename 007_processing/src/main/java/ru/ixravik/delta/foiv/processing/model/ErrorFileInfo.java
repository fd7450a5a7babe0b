/*
 * Lombok holder pairing a file name with its error text, with no no-argument constructor.
 */
package ru.ixravik.delta.foiv.processing.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@Builder
@ToString
public class ErrorFileInfo {
    private String fileName;
    private String errorText;
}
