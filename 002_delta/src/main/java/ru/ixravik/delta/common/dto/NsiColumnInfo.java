package ru.ixravik.delta.common.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Описание колонки таблицы НСИ: имя, тип и размер.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NsiColumnInfo {

    private String columnName;
    private String columnType;
    private Integer columnMaxlen;

}
