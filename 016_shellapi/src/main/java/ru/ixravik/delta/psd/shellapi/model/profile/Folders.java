/*
 * Names the sent and deleted folders as strings, with Lombok accessors and constructors.
 */
package ru.ixravik.delta.psd.shellapi.model.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Folders {

    private String sent;
    private String deleted;

}
