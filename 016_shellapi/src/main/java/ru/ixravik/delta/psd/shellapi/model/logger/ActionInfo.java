/*
 * Lombok data holder pairing an action id and name with a parent action id and plugin version.
 */
package ru.ixravik.delta.psd.shellapi.model.logger;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActionInfo{

    private String actionId;
    private String actionName;
    private String parentActionId;
    private String pluginVersion;
}
