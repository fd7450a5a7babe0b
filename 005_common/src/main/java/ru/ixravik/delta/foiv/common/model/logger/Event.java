package ru.ixravik.delta.foiv.common.model.logger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Сообщение (событие) в рамках действия: текст, источник и статус.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Event {

    private String msg;

    private String source;

    private EventStates state;
}
