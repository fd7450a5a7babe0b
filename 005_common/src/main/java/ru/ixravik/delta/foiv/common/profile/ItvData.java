/*
 * Loads one ITV kind's settings from the XML profile, titled by the kind's basis and tooltip.
 */
package ru.ixravik.delta.foiv.common.profile;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;

import ru.ixravik.delta.foiv.common.enums.FoivItv;
import ru.ixravik.delta.foiv.common.profile.enums.ItvPar;
import ru.ixravik.delta.foiv.common.utility.XpathUtil;

public class ItvData extends ItvDataDesc {
	
	public ItvData(FoivItv foivItv, XPath xPath, Element rootElement) {
		super(foivItv.getBasis(), foivItv.getTooltip());
		
		ItvPar[] itvPar = ItvPar.values();
		for (ItvPar par : itvPar) {
			String def = par.getDef(foivItv);
			String dataString = XpathUtil.getTagStringValue(xPath, rootElement, foivItv.getItvParXpath(par), def);
			// XpathUtil already receives the default, but a null or empty result is still replaced
			// by it, so an empty tag yields the kind's default rather than an empty value.
			dataString = ((dataString == null) || dataString.isEmpty()) ? def : dataString;
			this.setPar(par, dataString);
		}
	}

	public ItvData()  {}
}
