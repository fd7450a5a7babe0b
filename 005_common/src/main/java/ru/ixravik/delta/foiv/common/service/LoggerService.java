/*
 * Contract for logging plugin actions and their events. logActionBegin opens an action, optionally
 * with parameter text, and returns a Long id. logActionEnd, logEvent, logEventList and
 * getActionById each take a Long idAction.
 */
package ru.ixravik.delta.foiv.common.service;

import java.util.List;

import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.Event;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;

public interface LoggerService {

    Long logActionBegin(PluginActions action);

    Long logActionBegin(PluginActions action, String parText);

    boolean logActionEnd(Long idAction, String info, ActionStates state);

    boolean logEvent(Long idAction, String ppsParCode, String info, EventStates state);

    boolean logEventList(Long idAction, List<Event> events);

    PluginActions getActionById(Long idAction);
}
