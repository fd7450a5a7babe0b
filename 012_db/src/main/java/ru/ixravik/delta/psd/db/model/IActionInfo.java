package ru.ixravik.delta.psd.db.model;

/**
 * Read-only view of a row code, a column code and a value, all as strings.
 */
public interface IActionInfo {
    public String getStrcode();
    public String getColcode();
    public String getVal();
}
