package ru.ixravik.delta.psd.shellapi.model.logger;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Сообщение (событие) действия плагина для журнала оболочки.
 */
@Data
@AllArgsConstructor
public class Event {

    /** текст сообщения */
    private String msg;

    /** наименование источника сообщения */
    private String source;

    /** статус обработки сообщения */
    private EventStates state;
}
