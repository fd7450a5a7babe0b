/*
 * Fills the fifteen ItvData slots kept by ItvListDesc, one for each FoivItv constant listed. Three
 * constructors read every entry from the same XPath and XML context: an element, a node, or a node
 * with a suffix. One builds each entry from its FoivItv constant alone, and the no-argument
 * constructor leaves all fifteen slots null.
 */
package ru.ixravik.delta.foiv.profile.model;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.ixravik.delta.foiv.profile.enums.FoivItv;

public class ItvList extends ItvListDesc {

    /**
     * Passes the same xpath and element to every ItvData, so all fifteen entries are read from one
     * shared context and differ only by their FoivItv constant.
     */
    public ItvList(XPath xpath, Element element) {
        super();
        setItv2z(new ItvData(FoivItv.ITV_2Z, xpath, element));
        setItvCk(new ItvData(FoivItv.ITV_CK, xpath, element));
        setItvFz(new ItvData(FoivItv.ITV_FZ, xpath, element));
        setItvGz(new ItvData(FoivItv.ITV_GZ, xpath, element));
        setItvMz(new ItvData(FoivItv.ITV_MZ, xpath, element));
        setItvNs(new ItvData(FoivItv.ITV_NS, xpath, element));
        setItvP2(new ItvData(FoivItv.ITV_P2, xpath, element));
        setItvPz(new ItvData(FoivItv.ITV_PZ, xpath, element));
        setItvTr(new ItvData(FoivItv.ITV_TR, xpath, element));
        setItvSz(new ItvData(FoivItv.ITV_SZ, xpath, element));
        setItvTq(new ItvData(FoivItv.ITV_TQ, xpath, element));
        setItvTz(new ItvData(FoivItv.ITV_TZ, xpath, element));
        setItvWz(new ItvData(FoivItv.ITV_WZ, xpath, element));
        setItvXz(new ItvData(FoivItv.ITV_XZ, xpath, element));
        setItvYz(new ItvData(FoivItv.ITV_YZ, xpath, element));
    }

    /**
     * Same pattern as the Element form, but it takes a general DOM Node and hands it unchanged to
     * each ItvData.
     */
    public ItvList(XPath xpath, Node node) {
        super();
        setItv2z(new ItvData(FoivItv.ITV_2Z, xpath, node));
        setItvCk(new ItvData(FoivItv.ITV_CK, xpath, node));
        setItvFz(new ItvData(FoivItv.ITV_FZ, xpath, node));
        setItvGz(new ItvData(FoivItv.ITV_GZ, xpath, node));
        setItvMz(new ItvData(FoivItv.ITV_MZ, xpath, node));
        setItvNs(new ItvData(FoivItv.ITV_NS, xpath, node));
        setItvP2(new ItvData(FoivItv.ITV_P2, xpath, node));
        setItvPz(new ItvData(FoivItv.ITV_PZ, xpath, node));
        setItvTr(new ItvData(FoivItv.ITV_TR, xpath, node));
        setItvSz(new ItvData(FoivItv.ITV_SZ, xpath, node));
        setItvTq(new ItvData(FoivItv.ITV_TQ, xpath, node));
        setItvTz(new ItvData(FoivItv.ITV_TZ, xpath, node));
        setItvWz(new ItvData(FoivItv.ITV_WZ, xpath, node));
        setItvXz(new ItvData(FoivItv.ITV_XZ, xpath, node));
        setItvYz(new ItvData(FoivItv.ITV_YZ, xpath, node));
    }

    /**
     * Passes the same suffix, together with the node, to all fifteen ItvData constructors; how the
     * suffix is used is decided inside ItvData.
     */
    public ItvList(XPath xpath, Node node, String suffix) {
        super();
        setItv2z(new ItvData(FoivItv.ITV_2Z, xpath, node, suffix));
        setItvCk(new ItvData(FoivItv.ITV_CK, xpath, node, suffix));
        setItvFz(new ItvData(FoivItv.ITV_FZ, xpath, node, suffix));
        setItvGz(new ItvData(FoivItv.ITV_GZ, xpath, node, suffix));
        setItvMz(new ItvData(FoivItv.ITV_MZ, xpath, node, suffix));
        setItvNs(new ItvData(FoivItv.ITV_NS, xpath, node, suffix));
        setItvP2(new ItvData(FoivItv.ITV_P2, xpath, node, suffix));
        setItvPz(new ItvData(FoivItv.ITV_PZ, xpath, node, suffix));
        setItvTr(new ItvData(FoivItv.ITV_TR, xpath, node, suffix));
        setItvSz(new ItvData(FoivItv.ITV_SZ, xpath, node, suffix));
        setItvTq(new ItvData(FoivItv.ITV_TQ, xpath, node, suffix));
        setItvTz(new ItvData(FoivItv.ITV_TZ, xpath, node, suffix));
        setItvWz(new ItvData(FoivItv.ITV_WZ, xpath, node, suffix));
        setItvXz(new ItvData(FoivItv.ITV_XZ, xpath, node, suffix));
        setItvYz(new ItvData(FoivItv.ITV_YZ, xpath, node, suffix));
    }

    /**
     * The String argument is never read. Its signature differs from the no-argument constructor,
     * which leaves every slot null, whereas this one fills all fifteen slots with ItvData built
     * from the FoivItv constant alone.
     */
    ItvList(String dummy) {
        super();
        setItv2z(new ItvData(FoivItv.ITV_2Z));
        setItvCk(new ItvData(FoivItv.ITV_CK));
        setItvFz(new ItvData(FoivItv.ITV_FZ));
        setItvGz(new ItvData(FoivItv.ITV_GZ));
        setItvMz(new ItvData(FoivItv.ITV_MZ));
        setItvNs(new ItvData(FoivItv.ITV_NS));
        setItvP2(new ItvData(FoivItv.ITV_P2));
        setItvPz(new ItvData(FoivItv.ITV_PZ));
        setItvTr(new ItvData(FoivItv.ITV_TR));
        setItvSz(new ItvData(FoivItv.ITV_SZ));
        setItvTq(new ItvData(FoivItv.ITV_TQ));
        setItvTz(new ItvData(FoivItv.ITV_TZ));
        setItvWz(new ItvData(FoivItv.ITV_WZ));
        setItvXz(new ItvData(FoivItv.ITV_XZ));
        setItvYz(new ItvData(FoivItv.ITV_YZ));
    }

    /**
     * Leaves all fifteen slots null, so getItvData returns null for each one until a setter fills
     * it.
     */
    public ItvList() {
        super();
    }

}
