/*
 * Builds the directory group from XML. For each PathPar constant it reads a string through
 * XpathUtil using the constant's XPath and getDef() value, then passes it to setPar, which keeps
 * only STR parameters.
 */
package ru.ixravik.delta.psd.profile.model;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.ixravik.delta.common.utulity.XpathUtil;
import ru.ixravik.delta.psd.profile.model.enums.PathPar;

public class Path extends PathDesc {

    public Path(XPath xpath, Element baseTag) {
        super();
        for (PathPar par : PathPar.values() ) {
            setPar(par, XpathUtil.getTagStringValue(xpath, baseTag, par.getXpath(), par.getDef()));
        }
    }

    /**
     * Runs the same loop as the Element version, for any DOM node.
     */
    public Path(XPath xpath, Node baseTag) {
        super();
        for (PathPar par : PathPar.values() ) {
            setPar(par, XpathUtil.getTagStringValue(xpath, baseTag, par.getXpath(), par.getDef()));
        }
    }

    /**
     * Reads nothing, so every path keeps its initial empty string.
     */
    public Path() {}

}
