/*
 * Immutable pair of an ITV identifier and its title, described for the OpenAPI schema, whose
 * toString prints both fields.
 */
package ru.ixravik.delta.foiv.profile.dto;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Идентификатор ИТВ")
public class ItvId {
    @Schema(description = "идентификатор ИТВ")
    private final String id;
    @Schema(description = "наименование ИТВ")
    private final String title;

    public ItvId(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "ItvId(id=" + getId() + ", title=" + getTitle() + ')';
    }
}
