/*
 * Read-only description of one ITV, copied once from a FoivItv constant for the OpenAPI-described
 * API. The identifier, JSON identifier, title and tooltip are taken as they are. The system is
 * stored as the constant's enum name, or as an empty string meaning any system.
 */
package ru.ixravik.delta.foiv.profile.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import ru.ixravik.delta.foiv.profile.enums.FoivItv;

@Schema(description = "Описание ИТВ профиля филиала")
public class ItvInfo {
    @Schema(description = "идентификатор ИТВ")
    private final String id;
    @Schema(description = "идентификатор ИТВ в JSON профиля")
    private final String jsonId;
    @Schema(description = "наименование ИТВ")
    private final String title;
    @Schema(description = "основание и прочие сведения")
    private final String tooltip;
    @Schema(description = "система ТУ, в которой используется ИТВ, пустая строка - в любой")
    private final String systemtu;

    /**
     * The null system is mapped to "", so systemtu set here is never null.
     */
    public ItvInfo(FoivItv foivItv) {
        this.id = foivItv.getId();
        this.jsonId = foivItv.getJsonId();
        this.title = foivItv.getTitle();
        this.tooltip = foivItv.getTooltip();
        this.systemtu = foivItv.getSystemTu() != null ? foivItv.getSystemTu().name() : "";
    }

    public String getId() {
        return id;
    }

    public String getJsonId() {
        return jsonId;
    }

    public String getTitle() {
        return title;
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getSystemtu() {
        return systemtu;
    }

    /**
     * The tooltip is left out of the text form.
     */
    @Override
    public String toString() {
        return "ItvInfo(id=" + getId() + ", jsonId=" + getJsonId() + ", title=" + getTitle()
                + ", systemtu=" + getSystemtu() + ')';
    }
}
