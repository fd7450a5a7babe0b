/*
 * Common base of every parameter group: a fixed GROUP node type plus a title and tooltip that
 * subclasses overwrite in their constructors. All three are hidden from the OpenAPI schema.
 */
package ru.ixravik.delta.psd.profile.model;

import io.swagger.v3.oas.annotations.media.Schema;

import ru.ixravik.delta.psd.profile.model.enums.NodeType;

public abstract class GroupBase {
    /**
     * Final with no setter, so every group reports GROUP.
     */
    @Schema(hidden = true)
    final NodeType nodeType = NodeType.GROUP;

    @Schema(hidden = true)
    String title = "Группа";

    @Schema(hidden = true)
    String tooltip = "";


    public NodeType getNodeType() {
        return this.nodeType;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTooltip() {
        return this.tooltip;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setTooltip(final String tooltip) {
        this.tooltip = tooltip;
    }
}
