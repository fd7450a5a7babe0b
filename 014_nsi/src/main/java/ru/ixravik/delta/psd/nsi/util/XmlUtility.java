/*
 * Reads an XML stream only as far as its first start element and returns that element's local
 * name. DataLoad compares this name with the expected id before loading a file. A null stream
 * gives null; a stream with no start element, or one that fails to parse before one is reached,
 * gives an empty string.
 */
package ru.ixravik.delta.psd.nsi.util;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class XmlUtility {

    static ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext();

    public static String getRootElementName(InputStream inputStream){
        String elementName = "";
        if (inputStream == null) {
            return null;
        }
        XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
        //от xxe
        factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        XMLStreamReader xmlReader = null;
        try {
            xmlReader = factory.createXMLStreamReader(inputStream);
            while (xmlReader.hasNext()) {
                xmlReader.next();
                if (xmlReader.isStartElement()) {
                    elementName = xmlReader.getLocalName();
                    // Only the root name is needed, so the rest of a possibly large file is never
                    // parsed.
                    break;
                }
            }
        } catch (XMLStreamException e) {
            //ошибка разбора: возвращается то, что успели прочитать
        } finally {
            if (xmlReader != null) {
                try {
                    // Closing the StAX reader does not close the underlying stream, so the caller
                    // still owns and closes it.
                    xmlReader.close();
                } catch (XMLStreamException e) {
                }
            }
        }
        return elementName;
    }


}
