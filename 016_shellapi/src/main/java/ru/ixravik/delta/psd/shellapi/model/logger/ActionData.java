/*
 * Holds one logged action: its PluginActions value, an initially empty event list, and a closing
 * message and state that callers set later.
 */
package ru.ixravik.delta.psd.shellapi.model.logger;

import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
public class ActionData {

    private PluginActions action;

    @Setter
    private String msg;

    private List<Event> eventList;

    @Setter
    private ActionStates state;

    public ActionData(final PluginActions action) {
        this.action = action;
        this.msg = null;
        this.eventList = new LinkedList<>();
        // Every action starts as RUN until endAction overwrites it.
        this.state = ActionStates.RUN;
    }
}
