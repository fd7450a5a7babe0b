/*
 * Contract for recording plugin actions on the shell logger. An action is begun to obtain an id,
 * events are attached to that id, and the action is then ended with a message and state.
 * asyncLogActionEvents runs the whole sequence in one call, and getActionById maps a stored id
 * back to its action type.
 */
package ru.ixravik.delta.foiv.shellapi.service;

import java.util.List;

import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.Event;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;

public interface LoggerService {

    Long logActionBegin(PluginActions action);
    Long logActionBegin(PluginActions action, String msg);
    boolean logActionEnd(Long actionId, String msg, ActionStates actionState);
    boolean logEvent(Long actionId, String msg, String source, EventStates eventState);
    boolean logEventList(Long actionId, List<Event> events);
    PluginActions getActionById(Long actionId);

    void asyncLogActionEvents(PluginActions action, String msg, ActionStates actionState, List<Event> events);
}
