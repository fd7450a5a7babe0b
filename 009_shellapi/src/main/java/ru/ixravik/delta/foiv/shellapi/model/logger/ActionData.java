/*
 * Holds one buffered plugin action: its action type, a closing message, the events recorded while
 * it ran and its final state. A new instance starts in state RUN with no message and an empty
 * event list. Callers append events directly to the list returned by getEventList, and later set
 * the message and state before the data is sent to the logger.
 */
package ru.ixravik.delta.foiv.shellapi.model.logger;

import java.util.LinkedList;
import java.util.List;

import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.Event;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;

public class ActionData {
    private PluginActions action;
    private String msg;
    private List<Event> eventList;
    private ActionStates state;

    public ActionData(PluginActions action) {
        this.action = action;
        this.msg = null;
        this.eventList = new LinkedList<>();
        this.state = ActionStates.RUN;
    }

    public PluginActions getAction() {
        return action;
    }


    public String getMsg() {
        return msg;
    }


    public List<Event> getEventList() {
        return eventList;
    }


    public ActionStates getState() {
        return state;
    }

    @Override
    public String toString() {
        return "ActionData(action=" + this.getAction() + ", msg=" + this.getMsg() + ", eventList=" + this.getEventList() + ", state=" + this.getState() + ")";
    }

    public void setMsg(final String msg) {
        this.msg = msg;
    }

    public void setState(final ActionStates state) {
        this.state = state;
    }
}
