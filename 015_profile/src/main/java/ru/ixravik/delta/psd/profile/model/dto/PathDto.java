/*
 * Five directory paths; the all-args constructor takes them in field order, which is the order
 * ProfileDto's constructor passes them.
 */
package ru.ixravik.delta.psd.profile.model.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * Пути к каталогам профиля
 */
@Data
@Builder(toBuilder = true)
@AllArgsConstructor
public class PathDto {
    private String pathForms;
    private String pathNsi;
    private String pathDataLoad;
    private String pathDataUpload;
    private String pathFile;
}
