/*
 * One user's access and send codes as plain ints, set together by the constructor.
 */
package ru.ixravik.delta.psd.db.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class FormAccess {
    private String userName;
    private int access;
    private int send;
}
