/*
 * Builds a bank-details group by reading every BankPar from XML: each parameter's XPath is
 * evaluated against the given root, falling back to its default, and the text is stored through
 * setPar.
 */
package ru.ixravik.delta.foiv.profile.model;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.ixravik.delta.foiv.common.utility.XpathUtil;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;

public class Bank extends BankDesc {
    public Bank(XPath xpath, Element rootElement) {
        for (BankPar par : BankPar.values()) {
            setPar(par, XpathUtil.getTagStringValue(xpath, rootElement, par.getXpath(), par.getDef()));
        }
    }

    public Bank(XPath xpath, Node rootNode) {
        for (BankPar par : BankPar.values()) {
            setPar(par, XpathUtil.getTagStringValue(xpath, rootNode, par.getXpath(), par.getDef()));
        }
    }

    /**
     * Leaves every field at the starting values set in BankDesc.
     */
    public Bank() {
    }
}
