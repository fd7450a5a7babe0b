package ru.ixravik.delta.psd.profile.model.profile.description;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Тип кредитной организации: код и наименование
 */
@Data
@AllArgsConstructor
public class BankType {
    private String code;
    private String title;
}
