/*
 * Converts instances of one JAXB-bound class to indented XML strings and parses such strings back.
 * The JAXBContext is built once in the constructor and reused by every call. Each call creates its
 * own Marshaller or Unmarshaller from that context.
 */
package ru.ixravik.delta.psd.shellapi.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlMarshaller<T> {

    private static final Logger log = LoggerFactory.getLogger(XmlMarshaller.class);
    /**
     * Set only by the constructor; if context creation fails, the constructor throws instead of
     * leaving this null.
     */
    private JAXBContext jaxbContext;

    public XmlMarshaller(Class<T> clazz) {
        try {
            this.jaxbContext = JAXBContext.newInstance(clazz);
        } catch (JAXBException e) {
            log.error("Ошибка в маршаллере", e);
            throw new IllegalStateException("Cannot create JAXBContext for " + clazz.getName(), e);
        }
    }

    public String marshal(T obj) throws JAXBException {
        StringWriter sw = new StringWriter();

        // A fresh marshaller per call, because JAXB marshallers are not thread-safe, while the
        // shared context is.
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        // output pretty printed
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        jaxbMarshaller.marshal(obj, sw);

        return sw.toString();
    }

    public T unmarshal(String xml) throws JAXBException {
        T obj = null;
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        // parse through a reader that does not resolve external entities
        XMLReader reader;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // JAXB binds elements by namespace and local name, so a non-namespace-aware parser
            // could fail to match namespaced roots.
            spf.setNamespaceAware(true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This feature is parser-specific. A parser that does not recognise it throws a
            // SAXException subclass, which surfaces as JAXBException.
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader = spf.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException | SAXException e) {
            throw new JAXBException(e);
        }
        // A null xml argument fails with NullPointerException from StringReader, not with
        // JAXBException.
        obj = (T) jaxbUnmarshaller.unmarshal(new SAXSource(reader, new InputSource(new StringReader(xml))));

        return obj;
    }

}
