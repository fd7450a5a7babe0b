/*
 * Builds the whole ITV section of a profile from XML: one ItvData per FoivItv constant, each read
 * independently from the same root element and stored through the inherited setters.
 */
package ru.ixravik.delta.foiv.common.profile;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;

import ru.ixravik.delta.foiv.common.enums.FoivItv;

public class ItvList extends ItvListDesc {
	
	/**
	 * All twelve FoivItv constants are covered here, so a new constant needs its own line.
	 */
	ItvList(XPath xPath, Element rootElement) {
		setItv2z(new ItvData(FoivItv.ITV_2Z, xPath, rootElement));
		setItvFz(new ItvData(FoivItv.ITV_FZ, xPath, rootElement));
		setItvGz(new ItvData(FoivItv.ITV_GZ, xPath, rootElement));
		setItvMz(new ItvData(FoivItv.ITV_MZ, xPath, rootElement));
		setItvNs(new ItvData(FoivItv.ITV_NS, xPath, rootElement));
		setItvPz(new ItvData(FoivItv.ITV_PZ, xPath, rootElement));
		setItvSz(new ItvData(FoivItv.ITV_SZ, xPath, rootElement));
		setItvTq(new ItvData(FoivItv.ITV_TQ, xPath, rootElement));
		setItvTz(new ItvData(FoivItv.ITV_TZ, xPath, rootElement));
		setItvWz(new ItvData(FoivItv.ITV_WZ, xPath, rootElement));
		setItvXz(new ItvData(FoivItv.ITV_XZ, xPath, rootElement));
		setItvYz(new ItvData(FoivItv.ITV_YZ, xPath, rootElement));
	}

	public ItvList() {}
}
