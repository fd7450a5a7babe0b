package ru.ixravik.delta.psd.shellapi.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ответ оболочки: код результата (0 - успешно), сообщение и данные.
 */
@Data
@NoArgsConstructor
public class Result {

    private int resultCode;

    private String message;

    private Object data;
}
