/*
 * Mutable holder of public string fields with no validation. getId treats the sval field as the
 * record's identifier.
 */
package ru.ixravik.delta.core.data;

public class LdvBuffer 
{
    public String sval;
    public String arrcode;
    public String add_info;
    public String code;
    public String strcode;
    public String key_r;
    public String bik;
    public String dt;
    public String colcode;
    // ключ сортировки в LdvBufferList
    public String InDex;

    public String getId() {
        return this.sval;
    }
}
