/*
 * Buffers plugin actions in memory in one static list shared by all callers, and later replays
 * them to a LoggerService. beginAction returns an index handle, and addEvent and endAction use
 * that handle to reach the same entry. pushAndClear sends each entry to the logger as a begin
 * call, an event-list call and an end call, then empties the list. Every method synchronizes on
 * the class, so handles stay consistent between calls until the list is cleared.
 */
package ru.ixravik.delta.foiv.shellapi.model.logger;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.Event;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;

public class ActionStorage {
    private static final Logger log = LoggerFactory.getLogger(ActionStorage.class);

    private static final List<ActionData> actionList = new LinkedList<>();

    public static synchronized int beginAction(PluginActions action) {
        ActionData actionData = new ActionData(action);
        actionList.add(actionData);
        // indexOf finds the new entry by identity, because ActionData does not override equals.
        // Entries are only ever removed by a full clear, so the index is always size minus one;
        // for example, the third action begun gives 2.
        return actionList.indexOf(actionData);
    }

    public static synchronized boolean addEvent(int id, String msg, String source, EventStates state) {
        // Ids outside 0..size-1, such as -1 or a handle from before a clear when fewer actions
        // exist now, return false instead of throwing.
        if(id>=0 && id<actionList.size()) {
            ActionData actionData = actionList.get(id);
            actionData.getEventList().add(new Event(msg, source, state));
            return true;
        } else {
            return false;
        }
    }

    public static synchronized boolean endAction(int id, String msg, ActionStates state) {
        if(id>=0 && id<actionList.size()) {
            ActionData actionData = actionList.get(id);
            actionData.setMsg(msg);
            actionData.setState(state);
            return true;
        } else {
            return false;
        }
    }

    public static synchronized void pushAndClear(LoggerService loggerService) {
        actionList.forEach(new Consumer<ActionData>() {
            @Override
            public void accept(ActionData e) {
                log.debug(e.toString());
                Long id = loggerService.logActionBegin(e.getAction());
                // Events and the end record are sent only when begin returned an id. If the
                // event-list upload fails, the end record is skipped. logEventList is called even
                // when the event list is empty.
                boolean logOk = id != null && loggerService.logEventList(id, e.getEventList());
                if(logOk) {
                    loggerService.logActionEnd(id, e.getMsg(), e.getState());
                }
            }
        });
        // The list is cleared whether or not each push succeeded, so entries that failed to send
        // are dropped.
        actionList.clear();
    }

    public static synchronized void printActionList() {
        System.out.println("===== List Action =====");
        actionList.forEach(e-> System.out.println(e.toString()));
        System.out.println("===== List Action =====");
    }
}
