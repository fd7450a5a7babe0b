/*
 * Holds two string settings, sent and receipt, with Lombok accessors and constructors.
 */
package ru.ixravik.delta.psd.shellapi.model.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Catalog {

    private String sent;
    private String receipt;

}
