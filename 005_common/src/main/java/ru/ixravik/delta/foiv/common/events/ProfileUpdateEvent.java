/*
 * Event carrying a profile id and a map of profile updates keyed by string; Lombok adds getters,
 * and the text form shows only the id.
 */
package ru.ixravik.delta.foiv.common.events;

import java.util.Map;

import lombok.Getter;

@Getter
public class ProfileUpdateEvent extends BaseFoivEvent {
    private final String strId;
    private final Map<String, ProfileUpdateDto> info;

    public ProfileUpdateEvent(Object source, String strId, Map<String, ProfileUpdateDto> info) {
        super(source);
        this.strId = strId;
        this.info = info;
    }

    @Override
    public String toString() {
        return "profile id: " + strId;
    }

}
