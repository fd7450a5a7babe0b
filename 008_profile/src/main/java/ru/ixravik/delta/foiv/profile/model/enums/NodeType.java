package ru.ixravik.delta.foiv.profile.model.enums;

/**
 * Перечисление типов узлов структуры параметров профиля
 *
 */

public enum NodeType {
    /**
     * ValueBase starts as VALUE. GROUP marks a group node.
     */
    GROUP,
    VALUE
}
