/*
 * Holds the bank-detail parameters as typed value objects and exposes them through one
 * string-based access path keyed by BankPar. getPar and setPar dispatch on the parameter's type,
 * then the type-specific getters and setters switch on the parameter itself to reach the right
 * field, so a BankPar must be handled in both switches to be stored or read.
 */
package ru.ixravik.delta.foiv.profile.model;

import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.model.enums.ViewType;

abstract class BankDesc extends GroupBase {
    /**
     * The numbers 9, 4, 4 and 10 go to each value's size argument; the references are final, but
     * the held values change through setPar and through the objects returned by the getters.
     */
    final StringValue bik = new StringValue(BankPar.BIK.getTitle(), BankPar.BIK.getTooltip(),
            BankPar.BIK.isRequired(), ViewType.INPUT, 9, false, BankPar.BIK.getRegex(), BankPar.BIK.getError());
    final IntegerValue regnom = new IntegerValue(BankPar.REGNOM.getTitle(), BankPar.REGNOM.getTooltip(),
            BankPar.REGNOM.isRequired(), ViewType.INPUT, 4, false, BankPar.REGNOM.getRegex(), BankPar.REGNOM.getError());
    final IntegerValue depnom = new IntegerValue(BankPar.DEPNOM.getTitle(), BankPar.DEPNOM.getTooltip(),
            BankPar.DEPNOM.isRequired(), ViewType.INPUT, 4, false, BankPar.DEPNOM.getRegex(), BankPar.DEPNOM.getError());
    final StringValue inn = new StringValue(BankPar.INN.getTitle(), BankPar.INN.getTooltip(),
            BankPar.INN.isRequired(), ViewType.INPUT, 10, false, BankPar.INN.getRegex(), BankPar.INN.getError());

    final StringValue fname = new StringValue(BankPar.FNAME.getTitle(), BankPar.FNAME.getTooltip(),
            BankPar.FNAME.isRequired());

    BankDesc() {
        super();

        // Replaces the generic title and empty tooltip inherited from GroupBase.
        setTitle("Реквизиты организации");
        setTooltip("Реквизиты кредитной организации");
    }

    // Методы организации параметров в группах через общий набор атрибутов профиля

    public String getPar(BankPar par) {
        // Integer parameters are returned as decimal text, and a null integer stays null rather
        // than becoming "null"; any type not covered falls through to null.
        switch (par.getParType()) {
            case STR:
                return getStringPar(par);
            case INT:
                Integer intVal = getIntegerPar(par);
                return intVal == null ? null : intVal.toString();
        }
        return null;
    }

    public void setPar(BankPar par, String string) {
        switch (par.getParType()) {
            case STR:
                setStringPar(par, string);
                break;
            case INT:
                // Null or unparseable text stores null, not the previous or starting value: "12a"
                // clears regnom to null, while "0042" stores 42.
                Integer intVal = null;
                try {
                    intVal = string == null ? null : Integer.valueOf(string);
                } catch (NumberFormatException ignored) {
                }

                setIntegerPar(par, intVal);
                break;
        }
    }

    public String getStringPar(BankPar par) {
        switch (par) {
            case BIK:
                return bik.getValue();
            case INN:
                return inn.getValue();
            case FNAME:
                return fname.getValue();
            default:
                return null;
        }
    }

    /**
     * A BankPar not listed here is silently ignored, as in setIntegerPar.
     */
    public void setStringPar(BankPar par, String string) {
        switch (par) {
            case BIK:
                bik.setValue(string);
                break;
            case INN:
                inn.setValue(string);
                break;
            case FNAME:
                fname.setValue(string);
                break;
        }
    }

    /**
     * Returns null both for an unset value and for a parameter that is not integer-backed.
     */
    public Integer getIntegerPar(BankPar par) {
        switch (par) {
            case REGNOM:
                return regnom.getValue();
            case DEPNOM:
                return depnom.getValue();
            default:
                return null;
        }
    }

    public void setIntegerPar(BankPar par, Integer value) {
        switch (par) {
            case REGNOM:
                regnom.setValue(value);
                break;
            case DEPNOM:
                depnom.setValue(value);
                break;
        }
    }

    // getters

    public StringValue getBik() {
        return bik;
    }

    public IntegerValue getRegnom() {
        return regnom;
    }

    public IntegerValue getDepnom() {
        return depnom;
    }

    public StringValue getInn() {
        return inn;
    }

    public StringValue getFname() {
        return fname;
    }
}
