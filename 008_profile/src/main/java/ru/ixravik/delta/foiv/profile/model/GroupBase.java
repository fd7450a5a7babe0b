/*
 * Common base for parameter groups: a fixed GROUP node type plus a title and tooltip that
 * subclasses set in their constructors.
 */
package ru.ixravik.delta.foiv.profile.model;

import io.swagger.v3.oas.annotations.media.Schema;

import ru.ixravik.delta.foiv.profile.model.enums.NodeType;

public abstract class GroupBase {
    /**
     * Hidden from the Swagger schema; the default title "Группа" remains only if a subclass never
     * calls setTitle.
     */
    @Schema(hidden = true)
    final NodeType nodeType = NodeType.GROUP;
    @Schema(hidden = true)
    String title = "Группа";
    @Schema(hidden = true)
    String tooltip = "";

    public NodeType getNodeType() {
        return nodeType;
    }

    public String getTitle() {
        return title;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setTooltip(final String tooltip) {
        this.tooltip = tooltip;
    }
}
