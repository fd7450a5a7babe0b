/*
 * Lombok-built holder for a profile's array of valid mail addresses.
 */
package ru.ixravik.delta.foiv.common.events;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ProfileUpdateDto {
    private String[] validMails;

    /**
     * Returns false for both a null and an empty array.
     */
    public boolean hasValidMails(){
        return (validMails != null && validMails.length > 0);
    }
}
