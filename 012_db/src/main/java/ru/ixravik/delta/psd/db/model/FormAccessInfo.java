/*
 * Ties a form's name and okud code to its list of per-user FormAccess entries.
 */
package ru.ixravik.delta.psd.db.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class FormAccessInfo {
    private String formName;
    private String formOkud;
    private List<FormAccess> formAccess;
}
