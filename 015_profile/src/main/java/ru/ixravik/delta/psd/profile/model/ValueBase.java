/*
 * Common state of a profile parameter's UI description: label, tooltip, required flag, value and
 * view kinds, length limit, disabled flag, and check pattern with its error text. Fields are
 * package-private and have no setters, so only subclasses and this package set them, normally once
 * through the full constructor. Each field is marked hidden for the OpenAPI schema.
 */
package ru.ixravik.delta.psd.profile.model;

import io.swagger.v3.oas.annotations.media.Schema;

import ru.ixravik.delta.psd.profile.model.enums.NodeType;
import ru.ixravik.delta.psd.profile.model.enums.ValueType;
import ru.ixravik.delta.psd.profile.model.enums.ViewType;

/**
 * Описание значения параметра профиля для UI. Every subclass reports NodeType.VALUE.
 */
public abstract class ValueBase {
    /**
     * Final and set at declaration, so neither constructor can change it.
     */
    @Schema(hidden = true)
    final NodeType nodeType = NodeType.VALUE;

    @Schema(hidden = true)
    String title = "";

    @Schema(hidden = true)
    String tooltip = "";

    @Schema(hidden = true)
    Boolean required = false;

    @Schema(hidden = true)
    ValueType valueType;

    @Schema(hidden = true)
    ViewType viewType;

    /**
     * Максимальная длина значения, 0 - без ограничения
     */
    @Schema(hidden = true)
    int size;

    @Schema(hidden = true)
    Boolean disabled = false;

    /**
     * Шаблон проверки значения и текст ошибки при несоответствии
     */
    @Schema(hidden = true)
    String regex = "";

    @Schema(hidden = true)
    String error = "";

    /**
     * Copies the arguments without checks; passing null for required or disabled replaces the
     * false default, and the Boolean getters then return null.
     */
    protected ValueBase(String title, String tooltip, Boolean required, ValueType valueType, ViewType viewType,
                        int size, Boolean disabled, String regex, String error) {
        this.title = title;
        this.tooltip = tooltip;
        this.required = required;
        this.valueType = valueType;
        this.viewType = viewType;
        this.size = size;
        this.disabled = disabled;
        this.regex = regex;
        this.error = error;
    }

    /**
     * Keeps the defaults: empty strings, false flags, size 0, and null valueType and viewType.
     */
    protected ValueBase() {
    }

    public NodeType getNodeType() {
        return this.nodeType;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTooltip() {
        return this.tooltip;
    }

    public Boolean getRequired() {
        return this.required;
    }

    public ValueType getValueType() {
        return this.valueType;
    }

    public ViewType getViewType() {
        return this.viewType;
    }

    public int getSize() {
        return this.size;
    }

    public Boolean getDisabled() {
        return this.disabled;
    }

    public String getRegex() {
        return this.regex;
    }

    public String getError() {
        return this.error;
    }
}
