/*
 * Holds the system, signing-key and admin-mail parameters and exposes them by BankSysPar through a
 * two-level dispatch: getPar and setPar filter by parameter type, then the string accessors switch
 * on the parameter. The system value is kept as the text of a SystemTu constant, checked through
 * SystemTu.fromString when set from text and by isSystemTuSet.
 */
package ru.ixravik.delta.foiv.profile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;

public abstract class BankSysDesc extends GroupBase {
    /**
     * systemtu starts as PSD with options from SystemTu.getSystemTuJsonList; the two key lists
     * start empty with an empty JSON option list.
     */
    final StringListValue systemtu = new StringListValue(BankSysPar.SYSTU.getTitle(), BankSysPar.SYSTU.getTooltip(),
            BankSysPar.SYSTU.isRequired(), SystemTu.PSD.toString(), SystemTu.getSystemTuJsonList());
    final StringListValue signtu = new StringListValue(BankSysPar.SIGNTU.getTitle(), BankSysPar.SIGNTU.getTooltip(),
            BankSysPar.SIGNTU.isRequired(), "", "[]");
    final StringListValue signfoiv = new StringListValue(BankSysPar.SIGNFOIV.getTitle(), BankSysPar.SIGNFOIV.getTooltip(),
            BankSysPar.SIGNFOIV.isRequired(), "", "[]");
    final StringValue mailAdmin = new StringValue(BankSysPar.MAILADMIN.getTitle(), BankSysPar.MAILADMIN.getTooltip(),
            BankSysPar.MAILADMIN.isRequired(), BankSysPar.MAILADMIN.getRegex(), BankSysPar.MAILADMIN.getError());

    BankSysDesc() {
        super();
        setTitle("Система, ключи и параметры организации");
        setTooltip("Система ТУ, ключи СКАД Сигнатура и параметры кредитной организации");
    }

    // Методы организации параметров в группах через общий набор атрибутов профиля

    public String getPar(BankSysPar par) {
        // STR and SYSTU parameters are both read as text; other types yield null.
        switch (par.getParType()) {
            case STR:
            case SYSTU:
                return getStringPar(par);
        }
        return null;
    }

    public void setPar(BankSysPar par, String string) {
        switch (par.getParType()) {
            case STR:
            case SYSTU:
                setStringPar(par, string);
                break;
        }
    }

    public String getStringPar(BankSysPar par) {
        switch (par) {
            case SYSTU:
                return systemtu.getValue();
            case SIGNTU:
                return signtu.getValue();
            case SIGNFOIV:
                return signfoiv.getValue();
            case MAILADMIN:
                return mailAdmin.getValue();
            default:
                return null;
        }
    }

    /**
     * Only SYSTU is resolved; any other parameter returns null.
     */
    public SystemTu getSystemTuPar(BankSysPar par) {
        if (par == BankSysPar.SYSTU) {
            return SystemTu.fromString(systemtu.getValue(), null);
        }
        else return null;
    }

    public void setStringPar(BankSysPar par, String string) {
        switch (par) {
            case SYSTU:
                // Text that fromString does not resolve stores an empty string, so isSystemTuSet
                // then reports false instead of keeping the unknown text.
                SystemTu value = SystemTu.fromString(string, null);
                systemtu.setValue(value == null ? "" : value.toString());
                break;
            case SIGNTU:
                signtu.setValue(string);
                break;
            case SIGNFOIV:
                signfoiv.setValue(string);
                break;
            case MAILADMIN:
                mailAdmin.setValue(string);
                break;
        }
    }

    /**
     * Unlike setStringPar this does no lookup, and a null value throws NullPointerException from
     * toString.
     */
    public void setSystemTuPar(BankSysPar par, SystemTu value) {
        if (par == BankSysPar.SYSTU) {
            systemtu.setValue(value.toString());
        }
    }

    @JsonIgnore
    public boolean isSystemTuSet(){
        return SystemTu.fromString(systemtu.getValue(),null) != null;
    }

    // getters

    public StringListValue getSystemtu() {
        return systemtu;
    }

    public StringListValue getSigntu() {
        return signtu;
    }

    public StringListValue getSignfoiv() {
        return signfoiv;
    }

    public StringValue getMailAdmin() {
        return mailAdmin;
    }
}
