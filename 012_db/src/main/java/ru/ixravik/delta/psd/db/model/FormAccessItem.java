/*
 * Access, view and send codes under a string key; toString prints it as (formname=K, access=1,
 * view=0, send=1).
 */
package ru.ixravik.delta.psd.db.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class FormAccessItem {

    private String key;
    private int access;
    private int view;
    private int send;

    @Override
    public String toString() {
        return "(formname=" + key + ", access=" + access + ", view=" + view + ", send=" + send + ")";
    }
}
