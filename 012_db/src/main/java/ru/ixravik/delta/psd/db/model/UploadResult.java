/*
 * Result of uploading one report, exposing getters only. Outside the package it can only be
 * created through the builder, because the all-args constructor is package-private.
 */
package ru.ixravik.delta.psd.db.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@ToString
public class UploadResult {

    private String okud;
    private int bik;
    private String date;
    private String code;
    private String result;
    private String message = null;
}
