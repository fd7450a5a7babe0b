/*
 * Six private fields set only through the Lombok builder or all-args constructor; with no getters,
 * toString alone exposes them.
 */
package ru.ixravik.delta.psd.db.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.ToString;

@AllArgsConstructor
@ToString
@Builder
public class CbcList {

    private String display;

    private String value;

    private String name;

    private String textField;

    private Map content;

    private String error;
}
