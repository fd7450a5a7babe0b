package ru.ixravik.delta.core.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import ru.ixravik.delta.base.SysUtils;

public class XmlWriter {
	
	private static final Charset CHARSET_DEFAULT = SysUtils.csWindows1251;
	private static final int BUFFER_SIZE = 256*1024;
	private static final int ARRAY_SIZE = 1024;  // Размер буфера для символов
	private static final int INDENT_DEFAULT = 4;
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"%s\" standalone=\"yes\"?>";
    private static final char[] CRLF = "\r\n".toCharArray();

	private final OutputStream outputStream;
	private final Charset charset;
	private final boolean bWindows1251;
	private final int indent;
	private int level = 0;
	private int level_indent = 0;
    private boolean bBeginElement = false;
    private boolean bWriteIndent = true;
	private char[] buffer = new char[BUFFER_SIZE];
	private int size = 0;
	private char[] charArray = new char[ARRAY_SIZE];		

// Строки для преобразования символов в корректные в xml-документе teg символов
    private static final char[] XML_DOUBLE_QUOTE = "&quot;".toCharArray();
    private static final char[] XML_AMPERSAND = "&amp;".toCharArray();
    private static final char[] XML_LESS_THAN = "&lt;".toCharArray();
    private static final char[] XML_GREATER_THAN = "&gt;".toCharArray();
    private static final char[] XML_APOSTROPHE = "&apos;".toCharArray();

// Недопустимые для передачи в xml-документе teg символов - 10 - \n, 13 - \r
    private static final char[] XML_NON_PRINTABLE = "\u0000☺☻♥♦♣♠•◘○◙♂♀♪♫☼►◄↕‼¶§▬↨↑↓→←∟↔▲▼".toCharArray();
    private static final char[] XML_NON_PRINTABLE_TAB = "&#9;".toCharArray();
    private static final char[] XML_NON_PRINTABLE_LF = "&#10;".toCharArray();
    private static final char[] XML_NON_PRINTABLE_CR = "&#13;".toCharArray();

    private char last_ch;
    private char[] last_add;

    public XmlWriter(File file, Charset charset, int indent) throws IOException {
        outputStream = new FileOutputStream(file, false);
        this.charset = charset;
        this.bWindows1251 = charset.displayName().contains("1251");
        this.indent = indent;
        __header();
    }
    
    public XmlWriter (String fileName, Charset charset, int indent) throws IOException {
        this(new File(fileName), charset, indent);
    }

    public XmlWriter (String fileName, String charsetName) throws IOException {
        this(fileName, (charsetName != null && !charsetName.isEmpty())?Charset.forName(charsetName):CHARSET_DEFAULT, INDENT_DEFAULT);
    }

    public XmlWriter (String fileName) throws IOException {
        this(fileName, CHARSET_DEFAULT, INDENT_DEFAULT);
    }

    public void close() throws IOException {
        __flush(BUFFER_SIZE);
        outputStream.close();
    }
    
    public void writeElement(String name, String value) throws IOException {
        __flush( 1 + name.length() + 2 + value.length()*6 + 1 );
        __write(' ');
        __write(name);
        __write("=\"");
        __writeEscape(value);
        __write('"');
    }

    public void writeElementEnd(String nodeName) throws IOException {
        level--;
        level_indent -= indent;
        __flush( 2 + level_indent + 2 + nodeName.length() + 1 + CRLF.length );
        if (bBeginElement) {
            __write("/>");
            bBeginElement = false;
        } else {
            if (bWriteIndent) {
                __write(" ".repeat(level_indent));
            } else {
                bWriteIndent = true;
            }
            __write("</");
            __write(nodeName);
            __write('>');
        }
        __write(CRLF, 0, CRLF.length);
    }
    
    public void writeElementStart(String nodeName, List<String> pars, String listOptional) throws IOException {
    	__writeElementStart(nodeName);
        for (int i=2; i<pars.size(); i++) {
        	String name = pars.get(i++);
        	if (!name.isEmpty()) {
                String value = pars.get(i);
                if (!value.isEmpty() || listOptional == null || listOptional.isEmpty() || !listOptional.contains("~"+name+"~")) {
                    writeElement(name, value);
                }
        	}
        }
        level++;
        level_indent += indent;
    }

    public void writeElementStart(String nodeName) throws IOException {
        writeElementStart(nodeName, Collections.emptyList(), null);
    }
    
    public void writeElementText(String nodeText) throws IOException {
        __flush( 1 + nodeText.length()*6 );
        // текст после дочернего элемента (writeNode) идёт за уже закрытым открывающим тегом
        if (bBeginElement) {
            __write('>');
        }
        __writeEscape(nodeText);
        bBeginElement = false;
        bWriteIndent = false;
    }

    public void writeFile(String fileName) throws IOException, SAXException {
        FileInputStream fileInputStream = null;
        try {
            // Parameter may be "path", or "path", start position (1-based) and byte count separated by character code 2
            String delimiter = "\u0002";
            int bytesToRead;
        	if (fileName.contains(delimiter)) {
        		String[] values = fileName.split(delimiter);
        		if (values.length < 3) {
        			throw new IllegalArgumentException("Not correct parameter: \""+fileName+"\" need more delimiters code 2");
        		}
        		fileInputStream = new FileInputStream(values[0]);
        		long skipBytes = Long.parseLong(values[1]) - 1;
        		if (fileInputStream.skip(skipBytes) != skipBytes) {
        			throw new IOException("writeFile: ошибка при перемещении по файлу");
        		}
        		bytesToRead = Integer.parseInt(values[2]);
        	} else {
                fileInputStream = new FileInputStream(fileName);
                bytesToRead = fileInputStream.available();
        	}
        	ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        	CharBuffer chars = CharBuffer.allocate(BUFFER_SIZE);
        	// The bytes of a character split between two reads stay in the buffer for the next one.
        	CharsetDecoder decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
        			.onUnmappableCharacter(CodingErrorAction.REPLACE);
        	while (bytesToRead > 0) {
        		int lengthReaded = fileInputStream.read(buffer.array(), buffer.position(), Math.min(buffer.remaining(), bytesToRead));
        		if (lengthReaded < 0) {
        			break;
        		}
        		bytesToRead -= lengthReaded;
        		buffer.position(buffer.position() + lengthReaded).flip();
        		decoder.decode(buffer, chars, bytesToRead == 0);
        		buffer.compact();
        		characters(chars.array(), 0, chars.position());
        		chars.clear();
        	}
        } finally {
        	if (fileInputStream != null) {
                fileInputStream.close();
        	}
        }

    }
    
    public void writeNode(Node node) throws IOException {
        Node nodeNext = node.getFirstChild();
        while (nodeNext != null) {
            switch (nodeNext.getNodeType()) {
            case Node.ELEMENT_NODE:
                String nodeName = nodeNext.getNodeName();
                writeElementStart(nodeName, new ListNamedNodeMap(nodeNext.getAttributes()), null);
                writeNode(nodeNext);
                writeElementEnd(nodeName);
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                writeElementText(nodeNext.getNodeValue());
                break;
            case Node.DOCUMENT_NODE:
                __header();
                writeNode(nodeNext);
                break;
            }
            nodeNext = nodeNext.getNextSibling();
        }
    }
    
    public void characters(final char[] ch, final int off, final int len) throws IOException {
        __flush( 1 + len );
        if (bBeginElement) {
            // текст внутри элемента: закрываем его открывающий тег
            __write('>');
            bBeginElement = false;
            bWriteIndent = false;
        }
        __write(ch, off, len);
    }

    private void __flush(final int len) throws IOException {
        if (size != 0 && size+len >= BUFFER_SIZE) {
            ByteBuffer bytes = charset.encode(CharBuffer.wrap(buffer, 0, size));
            outputStream.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
            size = 0;
        }
    }

    private void __header() {
        __write( String.format(HEADER, charset.displayName()) );
        __write(CRLF, 0, CRLF.length);
    }

    private void __write(final char ch) {
        __reserve(1);
        buffer[size++] = ch;
    }

    private void __write(final char[] ch, final int off, final int len) {
        __reserve(len);
        System.arraycopy(ch, off, buffer, size, len);
        size += len;
    }

    private void __reserve(final int len) {
        if (size + len > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(size + len, buffer.length * 2));
        }
    }

    private void __write(final String text) {
        int len = text.length();
        if (len != 0) {
            if (len <= charArray.length) {
                text.getChars(0, len, charArray, 0);
            } else {
                charArray = text.toCharArray();
            }
            __write(charArray, 0, len);
        }
    }

    private void __writeElementStart(String nodeName) throws IOException {
        __flush( 1 + CRLF.length + level_indent + 1 + nodeName.length() );
        if (bBeginElement) {
            __write('>');
            __write(CRLF, 0, CRLF.length);
        } else {
            bBeginElement = true;
        }
        __write(" ".repeat(level_indent));
        __write('<');
        __write(nodeName);
    }

    private void __writeEscape(final String text) {
        int len = text.length();
        if (len != 0) {
            if (len <= charArray.length) {
                text.getChars(0, len, charArray, 0);
            } else {
                charArray = text.toCharArray();
            }
            int i = 0;
            int begin = 0;
            char ch;
            char[] add = null;
            for (i=0; i < len; i++) {
                switch (ch=charArray[i]) {
                case '<':
                    add = XML_LESS_THAN;
                    break;
                case '>':
                    add = XML_GREATER_THAN;
                    break;
                case '"':
                    add = XML_DOUBLE_QUOTE;
                    break;
                case '\'':
                    add = XML_APOSTROPHE;
                    break;
                case '&':
                    add = XML_AMPERSAND;
                    break;
                case 10:
                    last_add = add = XML_NON_PRINTABLE_LF;
                    last_ch = ch;
                    break;
                case 13:
                    last_add = add = XML_NON_PRINTABLE_CR;
                    last_ch = ch;
                    break;
                case 9:
                    last_add = add = XML_NON_PRINTABLE_TAB;
                    last_ch = ch;
                    break;
                default:
                    if (bWindows1251) {
                        if (ch < ' ') {
                            // Control character - replace with "\\u<code>;"
                            if (last_add != null && last_ch == ch) {
                                add = last_add;
                            } else {
                                last_add = add = ("\\u" + Integer.toString(ch) + ";").toCharArray();
                                last_ch = ch;
                            }
                        } else {
                            for (int nonPrintable=0; nonPrintable < XML_NON_PRINTABLE.length; nonPrintable++) {
                                if (XML_NON_PRINTABLE[nonPrintable] == ch) {
                                    // Glyph of a control character - replace with "\\u<control code>;"
                                    if (last_add != null && last_ch == ch) {
                                        add = last_add;
                                    } else {
                                        last_add = add = ("\\u" + Integer.toString(nonPrintable) + ";").toCharArray();
                                        last_ch = ch;
                                    }
                                }                               
                            }
                        }
                    }
                }
                if (add != null) {               	
                    if (i != 0) {
                        __write(charArray, begin, i-begin);
                    }
                    __write(add, 0, add.length);
                    begin=i+1;
                    add = null;
                }
            }
            if (begin < i){
                __write(charArray, begin, i-begin);
            }
        }
    }

	public static Charset getCHARSET_DEFAULT() {
		return CHARSET_DEFAULT;
	}

	public int getLevel() {
		return level;
	}

}
