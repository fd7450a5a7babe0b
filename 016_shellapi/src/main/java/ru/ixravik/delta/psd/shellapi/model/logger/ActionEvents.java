package ru.ixravik.delta.psd.shellapi.model.logger;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Список сообщений действия плагина, передаваемый в журнал оболочки одним запросом.
 */
@Data
@AllArgsConstructor
public class ActionEvents {

    /** id записи журнала о начале действия */
    private Long actionId;

    private List<Event> events;
}
