package ru.ixravik.delta.foiv.common.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Ответ оболочки и результат операции: код результата (0 - успешно), сообщение и данные.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class Result {

    private int resultCode;

    private String message;

    /**
     * Any JSON value: a string, a number, a list or a map.
     */
    private Object data;

    public Result(int resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }

    /**
     * A successful result (code 0) that carries only data.
     */
    public Result(Object data) {
        this.data = data;
    }
}
