/*
 * Static buffer of pending log actions shared by all callers. beginAction appends an ActionData
 * and returns its list index, which addEvent and endAction use to attach events and a final
 * message and state. pushAndClear sends each buffered action to the LoggerService as begin, events
 * and end, then empties the list.
 */
package ru.ixravik.delta.psd.shellapi.model.logger;

import java.util.LinkedList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;
import ru.ixravik.delta.psd.shellapi.service.LoggerService;

@Slf4j
public class ActionStorage {

    private ActionStorage() { }

    private static final List<ActionData> actionList = new LinkedList<>();

    public static int beginAction(PluginActions action) {
        ActionData actionData = new ActionData(action);
        actionList.add(actionData);
        // ActionData keeps identity equality, so this finds the element just added and the id is
        // size minus one, e.g. 2 for the third action.
        return actionList.indexOf(actionData);   
    }

    public static boolean addEvent(int id, String msg, String source, EventStates state) {
        if (id < 0 || id >= actionList.size()) {
            return false;
        }
        ActionData actionData = actionList.get(id);
        actionData.getEventList().add(new Event(msg, source, state));
        return true;
    }

    public static boolean endAction(int id, String msg, ActionStates state) {
        if (id < 0 || id >= actionList.size()) {
            return false;
        }
        ActionData actionData = actionList.get(id);
        actionData.setMsg(msg);
        actionData.setState(state);
        return true;
    }

    public static void pushAndClear(LoggerService loggerService) {

        actionList.forEach(e -> {

            log.debug(e.toString());
            long id = 0;
            boolean logOk = true;

            try {
                id = loggerService.logActionBegin(e.getAction());
            } catch (LogActionBeginException logActionBeginException) {
                logOk = false;
            }

            // Events are sent only if logActionBegin did not throw, and logActionEnd runs only if
            // logEventList also returned true.
            logOk = logOk && loggerService.logEventList(id, e.getEventList());
            if (logOk) {
                loggerService.logActionEnd(id, e.getMsg(), e.getState());
            }

        });

        // After clearing, previously issued ids are out of range or point to later actions.
        actionList.clear();
    }

    public static void printActionList() {
        log.debug("===== List Action =====");
        actionList.forEach(e -> log.debug(e.toString()));
        log.debug("===== List Action =====");
    }

}
