/*
 * Abstract base for organisation requisites that holds one typed value field per bank parameter.
 * Each field takes its title, tooltip, required flag, regex and error text from the matching
 * BankPar constant. getPar and setPar dispatch on the parameter type to the string or integer
 * accessors and convert integers to and from text, so callers such as the XML loaders in Bank can
 * work only with strings. Several fields carry explicit JSON names.
 */
package ru.ixravik.delta.psd.profile.model;

import static ru.ixravik.delta.psd.profile.model.enums.BankPar.*;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import ru.ixravik.delta.psd.profile.model.enums.BankPar;
import ru.ixravik.delta.psd.profile.model.enums.ViewType;

@Getter
abstract class BankDesc extends GroupBase {
    /**
     * Each field's view type and numeric arguments are fixed here, while labels and validation
     * rules come from the matching BankPar constant.
     */
    final StringValue fname = new StringValue(FNAME.getTitle(), FNAME.getTooltip(), FNAME.isRequired(),
            ViewType.INPUT, 0, false, FNAME.getRegex(), FNAME.getError());
    final StringValue ename = new StringValue(ENAME.getTitle(), ENAME.getTooltip(), ENAME.isRequired(),
            ViewType.INPUT, 40, false, ENAME.getRegex(), ENAME.getError());
    /**
     * bnkPzn is shown as a list and passes an extra trailing argument of 20; bik passes null in
     * that position, and linkBik omits it.
     */
    final IntegerValue bnkPzn = new IntegerValue(BNKPZN.getTitle(), BNKPZN.getTooltip(), BNKPZN.isRequired(),
            ViewType.LIST, 3, false, BNKPZN.getRegex(), BNKPZN.getError(), 20);
    final IntegerValue bik = new IntegerValue(BIK.getTitle(), BIK.getTooltip(), BIK.isRequired(),
            ViewType.INPUT, 0, false, BIK.getRegex(), BIK.getError(), null);
    final IntegerValue linkBik = new IntegerValue(LINKBIK.getTitle(), LINKBIK.getTooltip(), LINKBIK.isRequired(),
            ViewType.INPUT, 0, false, LINKBIK.getRegex(), LINKBIK.getError());
    /**
     * realBik is kept as text while bik and linkBik are integers, so leading zeros survive only in
     * realBik: "044" stored in bik reads back as "44".
     */
    final StringValue realBik = new StringValue(REALBIK.getTitle(), REALBIK.getTooltip(), REALBIK.isRequired(),
            ViewType.INPUT, 9, false, REALBIK.getRegex(), REALBIK.getError());

    final StringValue regnom = new StringValue(REGNOM.getTitle(), REGNOM.getTooltip(), REGNOM.isRequired(),
            ViewType.INPUT, 0, false, REGNOM.getRegex(), REGNOM.getError());
    final StringValue inn = new StringValue(INN.getTitle(), INN.getTooltip(), INN.isRequired(),
            ViewType.INPUT, 10, false, INN.getRegex(), INN.getError());
    final StringValue addr = new StringValue(ADDR.getTitle(), ADDR.getTooltip(), ADDR.isRequired(),
            ViewType.INPUT, 0, false, ADDR.getRegex(), ADDR.getError());
    final StringValue okato = new StringValue(OKATO.getTitle(), OKATO.getTooltip(), OKATO.isRequired(),
            ViewType.INPUT, 8, false, OKATO.getRegex(), OKATO.getError());
    final StringValue okpo = new StringValue(OKPO.getTitle(), OKPO.getTooltip(), OKPO.isRequired(),
            ViewType.INPUT, 8, false, OKPO.getRegex(), OKPO.getError());
    final StringValue tu = new StringValue(TU.getTitle(), TU.getTooltip(), TU.isRequired(),
            ViewType.INPUT, 2, false, TU.getRegex(), TU.getError());
    final StringValue ogrn = new StringValue(OGRN.getTitle(), OGRN.getTooltip(), OGRN.isRequired(),
            ViewType.INPUT, 0, false, OGRN.getRegex(), OGRN.getError());
    /**
     * The JSON names of these fields differ from the Java field names.
     */
    @JsonProperty("chiefName")
    final StringValue chiefName = new StringValue(CHIEFNAME.getTitle(), CHIEFNAME.getTooltip(), CHIEFNAME.isRequired(),
            ViewType.INPUT, 0, false, CHIEFNAME.getRegex(), CHIEFNAME.getError());
    @JsonProperty("chiefPosition")
    final StringValue chiefPos = new StringValue(CHIEFPOS.getTitle(), CHIEFPOS.getTooltip(), CHIEFPOS.isRequired(),
            ViewType.INPUT, 0, false, CHIEFPOS.getRegex(), CHIEFPOS.getError());
    @JsonProperty("accountantName")
    final StringValue accName = new StringValue(ACCNAME.getTitle(), ACCNAME.getTooltip(), ACCNAME.isRequired(),
            ViewType.INPUT, 0, false, ACCNAME.getRegex(), ACCNAME.getError());
    @JsonProperty("accountantPosition")
    final StringValue accPos = new StringValue(ACCPOS.getTitle(), ACCPOS.getTooltip(), ACCPOS.isRequired(),
            ViewType.INPUT, 0, false, ACCPOS.getRegex(), ACCPOS.getError());
    @JsonProperty("controlName")
    final StringValue contName = new StringValue(CONTNAME.getTitle(), CONTNAME.getTooltip(), CONTNAME.isRequired(),
            ViewType.INPUT, 0, false, CONTNAME.getRegex(), CONTNAME.getError());
    @JsonProperty("controlPosition")
    final StringValue contPos = new StringValue(CONTPOS.getTitle(), CONTPOS.getTooltip(), CONTPOS.isRequired(),
            ViewType.INPUT, 0, false, CONTPOS.getRegex(), CONTPOS.getError());

    /**
     * The tooltip is derived once from the title given here; Bank's XML constructors then
     * overwrite both title and tooltip.
     */
    BankDesc(String title) {
        setTitle(title);
        setTooltip("Реквизиты " + title);
    }

    /**
     * Returns text for any parameter: STR values come straight from the string fields and INT
     * values through toString. null is returned when the integer is unset or the type is neither.
     */
    public String getPar(BankPar bankPar) {
        switch (bankPar.getParType()) {
            case STR :
                return getStringPar(bankPar);
            case INT :
                Integer value =  getIntegerPar(bankPar);
                return value != null ? value.toString() : null;
            default:
                return null;
        }
    }

    /**
     * Stores text into the matching field; for INT parameters, null input and unparsable text such
     * as "12a" are both stored as null, with no error raised.
     */
    public void setPar(BankPar bankPar, String value) {
        switch (bankPar.getParType()) {
            case STR :
                setStringPar(bankPar, value);
                break;
            case INT :
                Integer val = null;
                try {
                    // Integer.valueOf rejects surrounding spaces, so " 5" is also stored as null.
                    val = value == null ? null : Integer.valueOf(value);
                } catch (NumberFormatException ignored) {
                }
                setIntegerPar(bankPar, val);
                break;
            default:
                break;
        }
    }

    /**
     * Maps each string parameter to its field; integer parameters fall to the default branch and
     * yield null.
     */
    public String getStringPar(BankPar bankPar) {
        switch (bankPar) {
            case FNAME:
                return fname.getValue();
            case ENAME:
                return ename.getValue();
            case REALBIK:
                return realBik.getValue();
            case REGNOM:
                return regnom.getValue();
            case INN:
                return inn.getValue();
            case ADDR:
                return addr.getValue();
            case OKATO:
                return okato.getValue();
            case OKPO:
                return okpo.getValue();
            case TU:
                return tu.getValue();
            case OGRN:
                return ogrn.getValue();
            case CHIEFNAME:
                return chiefName.getValue();
            case CHIEFPOS:
                return chiefPos.getValue();
            case ACCNAME:
                return accName.getValue();
            case ACCPOS:
                return accPos.getValue();
            case CONTNAME:
                return contName.getValue();
            case CONTPOS:
                return contPos.getValue();
            default:
                return null;
        }
    }

    /**
     * Parameters without a case here, including the integer ones, are silently ignored.
     */
    public void setStringPar(BankPar bankPar, String value) {
        switch (bankPar) {
            case FNAME:
                fname.setValue(value);
                break;
            case ENAME:
                ename.setValue(value);
                break;
            case REALBIK:
                realBik.setValue(value);
                break;
            case REGNOM:
                regnom.setValue(value);
                break;
            case INN:
                inn.setValue(value);
                break;
            case ADDR:
                addr.setValue(value);
                break;
            case OKATO:
                okato.setValue(value);
                break;
            case OKPO:
                okpo.setValue(value);
                break;
            case TU:
                tu.setValue(value);
                break;
            case OGRN:
                ogrn.setValue(value);
                break;
            case CHIEFNAME:
                chiefName.setValue(value);
                break;
            case CHIEFPOS:
                chiefPos.setValue(value);
                break;
            case ACCNAME:
                accName.setValue(value);
                break;
            case ACCPOS:
                accPos.setValue(value);
                break;
            case CONTNAME:
                contName.setValue(value);
                break;
            case CONTPOS:
                contPos.setValue(value);
                break;
        }
    }

    /**
     * Only BNKPZN, BIK and LINKBIK are handled; any other parameter yields null.
     */
    public Integer getIntegerPar(BankPar bankPar) {
        switch (bankPar) {
            case BNKPZN:
                return bnkPzn.getValue();
            case BIK:
                return bik.getValue();
            case LINKBIK:
                return linkBik.getValue();
            default:
                return null;
        }
    }

    /**
     * Other parameters are ignored; setPar routes only INT-typed parameters here.
     */
    public void setIntegerPar(BankPar bankPar, Integer value) {
        switch (bankPar) {
            case BNKPZN:
                bnkPzn.setValue(value);
                break;
            case BIK:
                bik.setValue(value);
                break;
            case LINKBIK:
                linkBik.setValue(value);
                break;
            default:
                break;
        }
    }
}
