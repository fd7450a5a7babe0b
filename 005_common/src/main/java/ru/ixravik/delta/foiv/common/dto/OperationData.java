/*
 * Carries an operation type, one parameter and one message text. Instances are built only through
 * the Lombok builder and have no setters.
 */
package ru.ixravik.delta.foiv.common.dto;

import lombok.Builder;

import ru.ixravik.delta.foiv.common.enums.OperationType;

/**
 * Информация по операции.
 */
@Builder
public class OperationData {

    // тип операции
    private OperationType type;
    // параметр операции
    private String par1;
    // текст сообщения
    private String msg1;

    public OperationType getType() {
        return type;
    }

    public String getPar1() {
        return par1;
    }

    public String getMsg1() {
        return msg1;
    }
}
