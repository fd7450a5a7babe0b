/*
 * Database connection parameters loaded from an XML element or node: for each connection
 * parameter, the text at its XPath or its default is passed to setPar. The no-argument constructor
 * leaves every parameter as the base class initialises it.
 */
package ru.ixravik.delta.psd.profile.model;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.ixravik.delta.common.utulity.XpathUtil;
import ru.ixravik.delta.psd.profile.model.enums.DbConnPar;

/**
 * Параметры подкючения к БД
 */
public class DbConn extends DbConnDesc{
        public DbConn(XPath xpath, Element element) {
            for (DbConnPar dbConnPar : DbConnPar.values()) {
                 setPar(dbConnPar, XpathUtil.getTagStringValue(xpath, element, dbConnPar.getXpath(), dbConnPar.getDef()));
            }
        }

    public DbConn(XPath xpath, Node node) {
        for (DbConnPar dbConnPar : DbConnPar.values()) {
            setPar(dbConnPar, XpathUtil.getTagStringValue(xpath, node, dbConnPar.getXpath(), dbConnPar.getDef()));
        }
    }

    public DbConn() {}
}
