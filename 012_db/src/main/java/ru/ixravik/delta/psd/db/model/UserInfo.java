/*
 * User details set through Lombok setters, builder or all-args constructor, and read through
 * hand-written getters.
 */
package ru.ixravik.delta.psd.db.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Setter;
import lombok.ToString;

@Setter
@AllArgsConstructor
@Builder
@ToString
public class UserInfo {

    private String name;
    private String type;
    private String mode;
    private String fio;
    private String role;

    /**
     * Substitutes "unknown" for a null name, so this getter never returns null though the field
     * itself stays null; the other getters return fields unchanged.
     */
    public String getName() {
        return name == null ? "unknown" : name;
    }

    public String getType() {
        return type;
    }

    public String getMode() {
        return mode;
    }

    public String getFio() {
        return fio;
    }

    public String getRole() {
        return role;
    }
}
