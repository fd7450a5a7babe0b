/*
 * Bundles an int bik, access and send codes, and an array of FormStatusItem entries.
 */
package ru.ixravik.delta.psd.db.model;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class FormStatusInfo {

    private int bik;
    private Integer access;
    private Integer send;
    private FormStatusItem[] items;
}
