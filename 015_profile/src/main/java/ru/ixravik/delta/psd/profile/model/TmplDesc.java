/*
 * Holds the four file name template values of a profile and routes reads and writes to them by
 * TmplPar constant. getPar and setPar check the parameter's type first and pass only STR ones to
 * getStringPar and setStringPar, which pick the matching StringValue field. The fields are final,
 * so each StringValue lives as long as the group and only its value changes.
 */
package ru.ixravik.delta.psd.profile.model;

import ru.ixravik.delta.psd.profile.model.enums.TmplPar;
import ru.ixravik.delta.psd.profile.model.enums.ViewType;

/**
 * File name template group. All four parameters use ViewType.EDITOR, size 0, are enabled, and take
 * their title, tooltip, required flag, regex and error from the matching TmplPar constant.
 */
abstract class TmplDesc extends GroupBase {

    final StringValue xml = new StringValue(TmplPar.XML.getTitle(), TmplPar.XML.getTooltip(),
            TmplPar.XML.isRequired(), ViewType.EDITOR, 0, false, TmplPar.XML.getRegex(), TmplPar.XML.getError());

    final StringValue print = new StringValue(TmplPar.PRINT.getTitle(), TmplPar.PRINT.getTooltip(),
            TmplPar.PRINT.isRequired(), ViewType.EDITOR, 0, false, TmplPar.PRINT.getRegex(), TmplPar.PRINT.getError());

    final StringValue delta = new StringValue(TmplPar.DELTA.getTitle(), TmplPar.DELTA.getTooltip(),
            TmplPar.DELTA.isRequired(), ViewType.EDITOR, 0, false, TmplPar.DELTA.getRegex(), TmplPar.DELTA.getError());

    final StringValue control = new StringValue(TmplPar.CONTROL.getTitle(), TmplPar.CONTROL.getTooltip(),
            TmplPar.CONTROL.isRequired(), ViewType.EDITOR, 0, false, TmplPar.CONTROL.getRegex(), TmplPar.CONTROL.getError());

    TmplDesc() {
        super();
        setTitle("Шаблоны имен выходных файлов");
        setTooltip("Шаблоны имен файлов XML, печати, формата Дельта и контроля");
    }

    /**
     * Only STR-type parameters carry a value; other types give null.
     */
    public String getPar(TmplPar par) {
        return switch (par.getParType()) {
            case STR -> getStringPar(par);
            default -> null;
        };
    }

    /**
     * Values of non-STR parameters are dropped.
     */
    public void setPar(TmplPar par, String value) {
        switch (par.getParType()) {
            case STR -> setStringPar(par, value);
            default -> {}
        }
    }

    /**
     * A switch expression over an enum must cover every constant, so adding a TmplPar constant
     * without a case here stops compilation.
     */
    public String getStringPar(TmplPar par) {
        return switch (par) {
            case XML -> xml.getValue();
            case PRINT -> print.getValue();
            case DELTA -> delta.getValue();
            case CONTROL -> control.getValue();
        };
    }

    /**
     * Unlike getStringPar, this switch statement need not be exhaustive, so a constant without a
     * case is passed over and nothing changes.
     */
    public void setStringPar(TmplPar par, String value) {
        switch (par) {
            case XML -> xml.setValue(value);
            case PRINT -> print.setValue(value);
            case DELTA -> delta.setValue(value);
            case CONTROL -> control.setValue(value);
        }
    }

    /**
     * The getters return the live StringValue objects, so a value set through them is what
     * getStringPar returns next.
     */
    public StringValue getXml() {
        return xml;
    }

    public StringValue getPrint() {
        return print;
    }

    public StringValue getDelta() {
        return delta;
    }

    public StringValue getControl() {
        return control;
    }
}
