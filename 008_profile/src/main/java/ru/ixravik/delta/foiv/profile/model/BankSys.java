/*
 * Builds the system, keys and contact group from XML by evaluating each BankSysPar's XPath against
 * the root with its default as fallback and passing the text to setPar, which normalises the
 * system value.
 */
package ru.ixravik.delta.foiv.profile.model;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.ixravik.delta.foiv.common.utility.XpathUtil;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;

public class BankSys extends BankSysDesc {
    public BankSys(XPath xpath, Element rootElement) {
        for (BankSysPar par : BankSysPar.values()) {
            setPar(par, XpathUtil.getTagStringValue(xpath, rootElement, par.getXpath(), par.getDef()));
        }
    }

    public BankSys(XPath xpath, Node rootNode) {
        for (BankSysPar par : BankSysPar.values()) {
            setPar(par, XpathUtil.getTagStringValue(xpath, rootNode, par.getXpath(), par.getDef()));
        }
    }

    public BankSys() {
    }
}
