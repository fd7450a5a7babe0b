package ru.ixravik.delta.psd.db.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Роль или группа пользователей: имя и описание
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class GroupInfo {
    private String name;
    private String description;
}
