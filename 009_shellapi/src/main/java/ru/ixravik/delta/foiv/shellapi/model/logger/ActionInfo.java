/*
 * Plain holder for an action's id, name, parent action id and plugin version. Lombok's @Data
 * generates the accessors, equals, hashCode and toString, and the no-argument constructor leaves
 * every field null.
 */
package ru.ixravik.delta.foiv.shellapi.model.logger;

import lombok.Data;

@Data
public class ActionInfo {
    private String actionId;
    private String actionName;
    private String parentActionId;
    private String pluginVersion;

    public ActionInfo() {
    }

    public ActionInfo(final String actionId, final String actionName, final String parentActionId, final String pluginVersion) {
        this.actionId = actionId;
        this.actionName = actionName;
        this.parentActionId = parentActionId;
        this.pluginVersion = pluginVersion;
    }
}
