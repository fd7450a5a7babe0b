/*
 * Four template strings; constructor argument order is field order, which ProfileDto's constructor
 * follows.
 */
package ru.ixravik.delta.psd.profile.model.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * Шаблоны имен выходных файлов профиля
 */
@Data
@Builder(toBuilder = true)
@AllArgsConstructor
public class TmplDto {
    private String xml;
    private String print;
    private String delta;
    private String control;
}
