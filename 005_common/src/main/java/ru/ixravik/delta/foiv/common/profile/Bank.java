/*
 * Loads organisation details from an XML element. The constructor reads every BankPar at its
 * XPath, using the parameter's default, and stores each through setPar, which converts integer
 * parameters.
 */
package ru.ixravik.delta.foiv.common.profile;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;

import ru.ixravik.delta.foiv.common.profile.enums.BankPar;
import ru.ixravik.delta.foiv.common.utility.XpathUtil;

public class Bank extends BankDesc {

	public Bank(XPath xPath, Element rootElement) {
		BankPar[] bankPar = BankPar.values();
		for (BankPar par : bankPar) {
			String str = XpathUtil.getTagStringValue(xPath, rootElement, par.getXpath(), par.getDef());
			this.setPar(par, str);
		}
	}

	public Bank() {}
}
