package ru.ixravik.delta.psd.shellapi.model.logger;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Список сообщений действия плагина, передаваемый в журнал оболочки одним запросом.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActionEvents {

    /** id записи журнала о начале действия */
    private Long actionId;

    private List<Event> events;
}
