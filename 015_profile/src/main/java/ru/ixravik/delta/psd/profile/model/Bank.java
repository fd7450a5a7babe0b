/*
 * Organisation requisites entry that can be filled from an XML element or node through XPath. Each
 * bank parameter is read with its default and stored through setPar, and then a display title and
 * tooltip numbered by cnt are derived from the stored values.
 */
package ru.ixravik.delta.psd.profile.model;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.ixravik.delta.common.utulity.XpathUtil;
import ru.ixravik.delta.psd.profile.model.enums.BankPar;

public class Bank extends BankDesc {
    static final String DEF_TITLE = "Организация";

    public Bank(String title) {
        super(title);
    }

    public Bank() {
        super(DEF_TITLE);
    }

    public Bank(XPath xpath, Element element, int cnt) {
        super(DEF_TITLE);
        for (BankPar bankPar : BankPar.values()) {
            setPar(bankPar, XpathUtil.getTagStringValue(xpath, element, bankPar.getLocalXpath(), bankPar.getDef()));
        }
        // Title and tooltip must be computed after every parameter is set, since both read the
        // stored values.
        title = getBankTitle(cnt);
        tooltip = getBankDesc(cnt);
    }

    public Bank(XPath xpath, Node node, int cnt) {
        super(DEF_TITLE);
        for (BankPar bankPar : BankPar.values()) {
            setPar(bankPar, XpathUtil.getTagStringValue(xpath, node, bankPar.getLocalXpath(), bankPar.getDef()));
        }
        title = getBankTitle(cnt);
        tooltip = getBankDesc(cnt);
    }

    /**
     * Joins the real BIK and the full name, with the short name in parentheses; when both BIK and
     * full name are blank it returns the default title plus " #" and cnt, e.g. cnt 2 gives the
     * default title followed by " #2".
     */
    public String getBankTitle(int cnt) {
        if (getPar(BankPar.REALBIK).isBlank() && getPar(BankPar.FNAME).isBlank()) {
            return DEF_TITLE + " #" + cnt;
        } else {
            String name = "";
            if (!getPar(BankPar.REALBIK).isBlank()) name = getPar(BankPar.REALBIK) + " ";
            if (!getPar(BankPar.FNAME).isBlank()) name += getPar(BankPar.FNAME);
            return name + (getPar(BankPar.ENAME).isBlank() ? "" : "(" + getPar(BankPar.ENAME) + ")");
        }
    }

    public String getBankDesc(int cnt) {
        return "Реквизиты организации \"" + getBankTitle(cnt) + "\"";
    }
}
