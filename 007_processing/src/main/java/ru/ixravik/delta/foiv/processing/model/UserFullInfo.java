/*
 * User profile for API output, documented for OpenAPI through Schema annotations and serialized by
 * Jackson, with Lombok generating builder, accessors and toString apart from a hand-written name
 * getter.
 */
package ru.ixravik.delta.foiv.processing.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Schema(description = "Информация о пользователе")
@JsonPropertyOrder({"name", "fio", "type", "role", "mode", "branchList"})
@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
public class UserFullInfo {

    @Schema(description = "имя пользователя")
    private String name;

    @Schema(description = "тип пользователя")
    private String type;

    @Schema(description = "режим работы")
    private String mode;

    @Schema(description = "полное имя пользователя")
    private String fio;

    @Schema(description = "роль пользователя")
    private String role;

    @Schema(description = "наличие/отсутствие доступа к филиалам и видам ИТВ")
    private List<BranchAccessItem> branchList;

    @Schema(description = "список групп")
    private int[] groups;

    // A null name reads as "unknown", so the JSON output and toString never show null here, while
    // the field itself stays null.
    public String getName() {
        return name == null ? "unknown" : name;
    }
}
