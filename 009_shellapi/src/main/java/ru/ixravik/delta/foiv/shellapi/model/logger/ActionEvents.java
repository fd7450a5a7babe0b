/*
 * Holds an action id together with a list of events as one value, with Lombok-generated accessors,
 * equality, and no-argument and all-argument constructors.
 */
package ru.ixravik.delta.foiv.shellapi.model.logger;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import ru.ixravik.delta.foiv.common.model.logger.Event;

/**
 * Тело пакетной записи событий действия (/logger/api/log-events).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActionEvents {
    private Long actionId;
    private List<Event> events;
}
