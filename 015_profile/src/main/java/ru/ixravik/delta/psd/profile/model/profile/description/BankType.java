package ru.ixravik.delta.psd.profile.model.profile.description;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Тип кредитной организации: код и наименование
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BankType {
    private String code;
    private String title;
}
