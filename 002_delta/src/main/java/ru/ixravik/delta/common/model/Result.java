package ru.ixravik.delta.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Результат операции: код (0 - успешно, 1 - ошибка) и сообщение.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result {

    private int resultCode;
    private String message;

}
