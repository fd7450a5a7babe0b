package ru.ixravik.delta.psd.profile.model;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathNodes;

import org.w3c.dom.Element;

import ru.ixravik.delta.psd.profile.model.enums.BankPar;

/**
 * Список реквизитов организаций профиля
 */
public class BankList extends BankListDesc {

    /**
     * Reads every banks/bank element under the profile root; banks are numbered from 1 in document
     * order. A bad expression leaves the list empty.
     */
    public BankList(XPath xpath, Element root) {
        super();
        try {
            XPathNodes nodes = xpath.evaluateExpression("banks/" + BankPar.getBankTag(), root, XPathNodes.class);
            for (int i = 0; i < nodes.size(); i++) {
                addValue(new Bank(xpath, nodes.get(i), i + 1));
            }
        } catch (XPathException ignored) {
        }
    }

    public BankList() {
        super();
    }
}
