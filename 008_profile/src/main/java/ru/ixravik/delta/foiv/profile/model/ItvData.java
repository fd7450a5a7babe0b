/*
 * Builds interaction parameters for one FoivItv from XML: for each ItvPar it computes a default
 * for that FoivItv, optionally with a suffix, evaluates the XPath that FoivItv gives for the
 * parameter and stores the result through setPar. The Element and Node overloads behave the same.
 */
package ru.ixravik.delta.foiv.profile.model;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.ixravik.delta.foiv.common.utility.XpathUtil;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;

public class ItvData extends ItvDataDesc {
    public ItvData(FoivItv foivItv, XPath xpath, Element element) {
        super(foivItv);

        for (ItvPar par : ItvPar.values()) {
            String def = par.getDef(foivItv);
            String value = XpathUtil.getTagStringValue(xpath, element, foivItv.getItvParXpath(par), def);
            // The default is applied twice, passed to the lookup and used again if the lookup
            // returns null or an empty string, so an empty tag still yields the default rather
            // than blank text.
            setPar(par, value == null || value.isEmpty() ? def : value);
        }
    }

    public ItvData(FoivItv foivItv, XPath xpath, Element element, String suffix) {
        super(foivItv);

        for (ItvPar par : ItvPar.values()) {
            // The suffix only changes how the default is computed; the XPath is the same as
            // without it.
            String def = par.getDef(foivItv, suffix);
            String value = XpathUtil.getTagStringValue(xpath, element, foivItv.getItvParXpath(par), def);
            setPar(par, value == null || value.isEmpty() ? def : value);
        }
    }

    public ItvData(FoivItv foivItv, XPath xpath, Node node) {
        super(foivItv);

        for (ItvPar par : ItvPar.values()) {
            String def = par.getDef(foivItv);
            String value = XpathUtil.getTagStringValue(xpath, node, foivItv.getItvParXpath(par), def);
            setPar(par, value == null || value.isEmpty() ? def : value);
        }
    }

    public ItvData(FoivItv foivItv, XPath xpath, Node node, String suffix) {
        super(foivItv);

        for (ItvPar par : ItvPar.values()) {
            String def = par.getDef(foivItv, suffix);
            String value = XpathUtil.getTagStringValue(xpath, node, foivItv.getItvParXpath(par), def);
            setPar(par, value == null || value.isEmpty() ? def : value);
        }
    }

    public ItvData(FoivItv foivItv) {
        super(foivItv);
    }

    public ItvData() {
    }
}
