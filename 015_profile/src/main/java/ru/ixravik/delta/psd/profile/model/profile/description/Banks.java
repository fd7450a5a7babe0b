/*
 * Wraps a list of BankDesc entries as one value node of list type, with a fixed caption; value
 * stays null until set.
 */
package ru.ixravik.delta.psd.profile.model.profile.description;

import java.util.List;

import lombok.Data;

/**
 * Список описаний реквизитов КО
 */
@Data
public class Banks {
    private NodeType nodeType = NodeType.VALUE;
    private ParamType type = ParamType.LIST;
    private String title = "Список КО";
    private List<BankDesc> value;
}
