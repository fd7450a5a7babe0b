/*
 * Builds the file-template group from XML. For each TmplPar constant it reads a string through
 * XpathUtil using the constant's XPath and getDef() value, then hands it to the setPar inherited
 * from TmplDesc.
 */
package ru.ixravik.delta.psd.profile.model;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.ixravik.delta.common.utulity.XpathUtil;
import ru.ixravik.delta.psd.profile.model.enums.TmplPar;

public class Tmpl extends TmplDesc {

    public Tmpl(XPath xpath, Element baseTag) {
        super();
        for (TmplPar par : TmplPar.values() ) {
            setPar(par, XpathUtil.getTagStringValue(xpath, baseTag, par.getXpath(), par.getDef()));
        }
    }

    /**
     * Runs the same loop as the Element version, accepting any DOM node.
     */
    public Tmpl(XPath xpath, Node baseTag) {
        super();
        for (TmplPar par : TmplPar.values() ) {
            setPar(par, XpathUtil.getTagStringValue(xpath, baseTag, par.getXpath(), par.getDef()));
        }
    }

    /**
     * Reads nothing from XML.
     */
    public Tmpl() {}
}
