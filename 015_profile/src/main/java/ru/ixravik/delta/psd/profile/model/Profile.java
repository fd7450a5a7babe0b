/*
 * Root of a branch profile. The stream constructor parses the XML and checks the root's version
 * attribute against the supported list. It then builds the path, template, database and bank
 * groups from the same document and XPath object. toString serializes the whole tree to JSON with
 * a static ObjectMapper.
 */
package ru.ixravik.delta.psd.profile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import ru.ixravik.delta.common.utulity.XpathUtil;
import ru.ixravik.delta.psd.profile.exception.ProfileException;

@Schema(description = "Описание профиля филиала")
public class Profile extends ProfileDesc {

    @JsonIgnore
    private String version;

    @JsonIgnore
    final List<String> supportedVersion = List.of("1.0");
    /**
     * Static, so every instance shares one mapper for toString.
     */
    static ObjectMapper mapper = new ObjectMapper();

    /**
     * A non-null argument creates four empty groups, while null leaves all groups null. The
     * argument's value is otherwise unused.
     */
    public Profile(String dummy){
        if (dummy != null) {
            setPath(new Path());
            setTmpl(new Tmpl());
            setDbConn(new DbConn());
            setBanks(new BankList());
        }
    }

    public Profile(InputStream isXml) throws ProfileException {
        super();
        Element root = null;
        XPath xPath = null;

        Document document;

        try {
            DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();

            // An empty string permits no protocols, so the parser does not fetch external DTDs or
            // schemas referenced by the input.
            df.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            df.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

            document = df.newDocumentBuilder().parse(isXml);
            root = document.getDocumentElement();

            xPath = XPathFactory.newInstance().newXPath();

        } catch (ParserConfigurationException e ) {
            // Each parser failure becomes a ProfileException whose message names the stage (setup,
            // parsing or reading) plus the cause's message. The cause object itself is not
            // attached.
            throw new ProfileException("Ошибка инициализации профиля: " + e.getMessage());
        } catch (SAXException e) {
            throw new ProfileException("Ошибка разбора профиля: " + e.getMessage());
        } catch (IOException e) {
            throw new ProfileException("Ошибка чтения профиля: " + e.getMessage());
        }

        // The path is absolute, so the version is read only from a root element named
        // delta-ko-profile.
        this.version = XpathUtil.getTagStringValue(xPath, root, "/delta-ko-profile/@version", null);
        if (this.version == null){
            throw new ProfileException("Ошибка определения версии профиля");
        }

        // For example, version "2.0" fails here with [1.0] listed in the message, before any group
        // is built.
        if (! supportedVersion.contains(this.version)) {
            throw new ProfileException(String.format("Неподдерживаемая версия профиля '%s'. Поддерживаются: %s"
                    , version, supportedVersion) );
        }

        // Groups are built only after both version checks pass, all from the same root and XPath
        // object.
        setPath(new Path(xPath, root));
        setTmpl(new Tmpl(xPath, root));
        setDbConn(new DbConn(xPath, root));
        setBanks(new BankList(xPath, root));
    }

    public String toString() {
        try {
            // On a serialization error the stack trace is printed and an empty string is returned.
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getVersion() {
        return this.version;
    }

    public List<String> getSupportedVersion() {
        return this.supportedVersion;
    }

    @JsonIgnore
    public void setVersion(final String version) {
        this.version = version;
    }


    public Profile() { }

}
