/*
 * Drives the file-handling script functions through formulas passed to MainLogic.Evaluate,
 * chaining calls with backslash so they share the file or builder that MainLogic holds open
 * between steps. Variables and tables also persist across separate Evaluate calls in one test.
 * Each test writes its input into the per-test temporary folder, runs a formula and checks the
 * result with standard tools. These are the DOM parser for XML, ZipFile for archives, Files for
 * windows-1251 text and Apache POI for XLS and XLSX. Where a formula opens a file, the same
 * formula closes it.
 */
package ru.ixravik.delta.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Функции скриптов для XML, XLS, TXT и ZIP, вызванные из формул через MainLogic.Evaluate,
 * на файлах, которые тест создаёт сам.
 */
class ScriptFileFunctionsTest extends MainLogicTestBase {

    /**
     * The Txt functions and the XML group load write text in this Windows Cyrillic code page, so
     * the checks decode with it.
     */
    private static final Charset CP1251 = Charset.forName("windows-1251");

    private String path(String name) {
        // Returns an absolute path inside the temporary folder, quoted straight into formula text.
        return dir.resolve(name).toString();
    }

    /** Writes an archive of one entry into dir. */
    private void zip(String name, String entry, String text) throws IOException {
        // The entry text is encoded with the platform default charset, which suffices for the
        // ASCII content used here.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dir.resolve(name).toFile()))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes());
            out.closeEntry();
        }
    }

    private static Element root(Path file) throws Exception {
        // Parses with a default DOM builder, which is not namespace-aware, and returns the
        // document element.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
    }

    private static Element child(Element parent, String name) {
        // Finds the first descendant with that tag at any depth, not only a direct child, and
        // returns null when there is none.
        return (Element) parent.getElementsByTagName(name).item(0);
    }

    @Test
    void xmlDomBuildsNestedElementsAndSaves() throws Exception {
        // XMLOpen starts a tree with root Report and ver=1, and XMLMakeEl adds Item under
        // $NodeRoot$ with text hello and code=A. Item is named n1, so Sub can be added under it
        // with $empty$ in the name slot. XMLClose then writes the tree to the path.
        eval("XMLOpen('Report','ver','1')"
                + "\\XMLMakeEl('Item','$NodeRoot$','n1','hello','code','A')"
                + "\\XMLMakeEl('Sub','n1','$empty$','x')"
                + "\\XMLClose('" + path("dom.xml") + "')");

        Element report = root(dir.resolve("dom.xml"));
        assertThat(report.getTagName()).isEqualTo("Report");
        assertThat(report.getAttribute("ver")).isEqualTo("1");
        Element item = child(report, "Item");
        assertThat(item.getAttribute("code")).isEqualTo("A");
        // The Item text node may carry whitespace around hello, so it is trimmed before comparing.
        assertThat(item.getFirstChild().getNodeValue().trim()).isEqualTo("hello");
        assertThat(((Element) child(item, "Sub")).getTextContent()).isEqualTo("x");
    }

    @Test
    void xmlSaxWritesElementsAttributesAndEscapedText() throws Exception {
        // The SAX writer streams elements in call order: it starts Root with a=1, writes a
        // complete Item with its text and k=v, ends Root and then closes the file.
        eval("XMLOpenSax('" + path("sax.xml") + "')"
                + "\\XMLStartWriteElementSax('Root','','a','1')"
                + "\\XMLMakeElSax('Item','t&<','k','v')"
                + "\\XMLEndWriteElementSax('Root')"
                + "\\XMLCloseSax()");

        Element rootEl = root(dir.resolve("sax.xml"));
        assertThat(rootEl.getTagName()).isEqualTo("Root");
        assertThat(rootEl.getAttribute("a")).isEqualTo("1");
        Element item = child(rootEl, "Item");
        assertThat(item.getAttribute("k")).isEqualTo("v");
        // The text t&< parses back unchanged, so the writer escaped & and < in the file.
        assertThat(item.getTextContent()).isEqualTo("t&<");
    }

    @Test
    void xmlSaxEndOfDroppedElementLeavesParentOpen() throws Exception {
        // Under the rule XMLDopAttrSax sets for Root\Item\a, an Item whose a is empty is left out
        // of the file. Ending that dropped Item must not close Root, as the later Next element
        // inside Root shows.
        eval("XMLOpenSax('" + path("drop.xml") + "')\\XMLDopAttrSax('~Root\\Item\\a','')"
                + "\\XMLStartWriteElementSax('Root','')"
                + "\\XMLStartWriteElementSax('Item','','a','')\\XMLEndWriteElementSax('Item')"
                + "\\XMLMakeElSax('Next','x')"
                + "\\XMLEndWriteElementSax('Root')"
                + "\\XMLCloseSax()");

        Element rootEl = root(dir.resolve("drop.xml"));
        assertThat(child(rootEl, "Item")).isNull();
        assertThat(child(rootEl, "Next").getTextContent()).isEqualTo("x");
    }

    @Test
    void xsdParseReadsSchemaInsideZip() throws IOException {
        // The archive holds one schema document under an .xml name, and XSDParse reads it from
        // inside the zip and returns 0.
        zip("xsd.zip", "s.xml", "<schema xmlns=\"http://www.w3.org/2001/XMLSchema\"/>");

        assertThat(eval("XSDParse('" + path("xsd.zip") + "')")).isEqualTo("0");
    }

    @Test
    void xmlDomCopiedIntoSaxKeepsTextAfterChildElements() throws Exception {
        // The source has whitespace text between Item, Empty and the closing tag, so the copy must
        // handle text that follows child elements.
        Files.writeString(dir.resolve("src.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Src a=\"1\">\n <Item>t&amp;1</Item>\n <Empty/>\n</Src>");

        // XMLFileOpen loads the source DOM and XMLWriteDom2Sax copies it into the open SAX output;
        // the two files are then closed in reverse order of opening.
        eval("XMLFileOpen('" + path("src.xml") + "')\\XMLOpenSax('" + path("copy.xml") + "')"
                + "\\XMLWriteDom2Sax('')\\XMLCloseSax()\\XMLFileClose()");

        Element src = root(dir.resolve("copy.xml"));
        assertThat(src.getAttribute("a")).isEqualTo("1");
        // &amp; in the source is read as & and escaped again on writing, so the copy parses back
        // to t&1.
        assertThat(child(src, "Item").getTextContent()).isEqualTo("t&1");
        assertThat(child(src, "Empty")).isNotNull();
        // пробелы после дочернего элемента копируются как текст, без '>' открывающего тега
        assertThat(src.getTextContent()).doesNotContain(">");
    }

    @Test
    void xmlLoadNodeKeysRowsByGroupExpression() throws IOException {
        Files.writeString(dir.resolve("in.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Root><Item code=\"A\" v=\"1\">x1</Item><Item code=\"B\" v=\"2\">x2</Item></Root>");

        // XMLLoadNode turns each /Root/Item into a row of table XAPP, keyed by the value of
        // {comp_code}, which the results show is the code attribute. Attribute v goes to column
        // val and the element text, $NodeValue$, goes to column txt.
        String result = eval("XMLFileOpen('" + path("in.xml") + "')"
                + "\\XMLLoadNode('/Root/Item','XAPP',{comp_code},'v','val','$NodeValue$','txt')"
                + "\\XMLFileClose()"
                + "\\Concat(GetEl('XAPP','A','val'),'|',GetEl('XAPP','B','val'),'|',GetEl('XAPP','B','txt'))");

        // Joined with |, the lookups give 1 from row A, and 2 and x2 from row B.
        assertThat(result).isEqualTo("1|2|x2");
    }

    @Test
    void xmlLoadGroupWritesEveryChildOfADataElementToItsFile() throws IOException {
        Files.writeString(dir.resolve("data.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Root><Data>\n <![CDATA[a<b]]>\n</Data></Root>");

        // XMLAddParseEl registers Root/Data for group loading with the temporary folder and
        // data.txt as its target, and XMLLoadGroup writes the element's content there.
        eval("XMLFileOpen('" + path("data.xml") + "')"
                + "\\XMLAddParseEl('Root/Data','D','1','D','d','" + dir + "','data.txt')"
                + "\\XMLLoadGroup()\\XMLFileClose()");

        // The CDATA markers are removed, while its text, a<b, is kept unescaped together with the
        // surrounding newlines and space.
        assertThat(Files.readString(dir.resolve("data.txt"), CP1251)).isEqualTo("\n a<b\n");
    }

    @Test
    void txtWritesRowsThroughTemplateAndCopiesOnClose() throws IOException {
        // In template t each + marks a column boundary, giving widths 3 and 5. Align mode 1
        // right-aligns ab as " ab" and mode 2 centres cd as " cd  ". TxtOutString joins the
        // columns with | in place of each +, which yields "| ab| cd  |".
        eval("TxtFileOpen('" + path("out.txt") + "')"
                + "\\TxtSetTrafaret('t','+---+-----+')"
                + "\\TxtSetColumn('t',1,'ab',1)"
                + "\\TxtSetColumn('t',2,'cd',2)"
                + "\\TxtMakeRow(TxtOutString('t','|'))"
                + "\\TxtMakeRow('второй')"
                + "\\TxtFileClose('" + path("copy.txt") + "')");

        // TxtFileClose leaves out.txt in place and copies it to the given path, so both files hold
        // the same two lines in windows-1251.
        List<String> lines = Files.readAllLines(dir.resolve("out.txt"), CP1251);
        assertThat(lines).containsExactly("| ab| cd  |", "второй");
        assertThat(Files.readAllLines(dir.resolve("copy.txt"), CP1251)).isEqualTo(lines);
    }

    @Test
    void txtLoadsByLinesByColumnsAndWhole() throws IOException {
        Files.write(dir.resolve("in.txt"), "a;b;;c\r\nd;e\r\n".getBytes(CP1251));
        String file = path("in.txt");

        // With mask %06d, rows are keyed by the zero-based line number in six digits, so the
        // second line is row 000001 with its text in column text.
        assertThat(eval("TxtFileLoad('" + file + "','LINES','%06d','WIN',0)\\GetEl('LINES','000001','text')"))
                .isEqualTo("d;e");
        // отрицательное число строк: маска - разделитель столбцов, пустые значения пропускаются
        assertThat(eval("TxtFileLoad('" + file + "','COLS',';','WIN','-2')"
                + "\\Concat(GetEl('COLS','000000','c4'),GetEl('COLS','000001','c2'))"))
                .isEqualTo("ce");
        // значение хранится в [], результат формулы отдаётся без них
        assertThat(eval("TxtFileLoadAll('" + file + "','all','WIN')\\GetVar('all')"))
                .isEqualTo("a;b;;c\r\nd;e\r\n");
    }

    @Test
    void zipMakesArchiveFromTableAndExtractsOneEntry() throws IOException {
        Files.writeString(dir.resolve("a.txt"), "AAA");
        Files.writeString(dir.resolve("b.txt"), "BBBB");
        Files.createDirectories(dir.resolve("ext"));
        String d = dir.toString();

        // ZipMake packs the files listed in column name of table ZL from the folder into arc.zip
        // and returns an empty string on success.
        assertThat(eval("SetEl('ZL','1','name','a.txt')\\SetEl('ZL','2','name','b.txt')"
                + "\\ZipMake('" + d + "','arc.zip','ZL','name~1','" + d + "')")).isEmpty();
        try (ZipFile zip = new ZipFile(dir.resolve("arc.zip").toFile())) {
            assertThat(zip.stream().map(ZipEntry::getName)).containsExactlyInAnyOrder("a.txt", "b.txt");
        }

        // With the name filter b.txt, ZipExtract unpacks only that entry into ext and records it
        // as row 000000 of table ZX, with its name in column filename.
        assertThat(eval("ZipExtract('" + path("arc.zip") + "','" + path("ext") + "','ZX','b.txt')"
                + "\\GetEl('ZX','000000','filename')")).isEqualTo("b.txt");
        assertThat(Files.readString(dir.resolve("ext/b.txt"))).isEqualTo("BBBB");
        assertThat(dir.resolve("ext/a.txt")).doesNotExist();

        // повторное добавление того же имени - ошибка, архив не меняется
        assertThat(eval("ZipMake('" + d + "','arc.zip','ZL','name','" + d + "')"))
                .startsWith("Ошибка архивации ZIP");
    }

    @Test
    void zipExtractRejectsEntryOutsideTargetDirectory() throws IOException {
        // The entry name climbs out of ext through ../, so extracting it would land in the parent
        // folder.
        zip("evil.zip", "../evil.txt", "x");
        Files.createDirectories(dir.resolve("ext"));

        // The call still returns 0 while the error text goes to $OriginMess$, which a later
        // Evaluate can read because variables persist in MainLogic.
        assertThat(eval("ZipExtract('" + path("evil.zip") + "','" + path("ext") + "','ZX','~')")).isEqualTo("0");
        assertThat(eval("GetVar('$OriginMess$')")).startsWith("Ошибка распаковки ZIP");
        // Nothing is written into the parent folder of ext.
        assertThat(dir.resolve("evil.txt")).doesNotExist();
    }

    @Test
    void xlsxOpenSetCellsInsertRowLoadAndClose() throws Exception {
        // путь загруженного файла ($ExFilePath$) берётся как есть, с регистром букв
        File book = Files.createDirectories(dir.resolve("Upload")).resolve("Book.xlsx").toFile();
        // Row 1 is left without cells, so ExSetCells has to create one, and row 2 holds the
        // template row that the insert pushes down.
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(book)) {
            Sheet sheet = wb.createSheet("S1");
            sheet.createRow(0).createCell(0).setCellValue("hdr");
            sheet.getRow(0).createCell(1).setCellValue(5);
            sheet.createRow(1);
            sheet.createRow(2).createCell(0).setCellValue("tmpl");
            wb.write(out);
        }

        // $ExFilePath$ tells ExOpen where the uploaded file lies, and ExSetCells takes cell and
        // value pairs. ExMakeRow inserts a row at A3 and shifts tmpl down to A4. LoadExcel then
        // reads A1:B4 into table XL, keyed by one-based row numbers in seven digits.
        String result = eval("SetVar('$ExFilePath$','" + book.getPath() + "')"
                + "\\ExOpen('Book.xlsx')"
                + "\\ExSetCells('A2','text','B1','42')"
                + "\\ExMakeRow('A3','A','new','B','7')"
                + "\\LoadExcel('A1','B4','XL')"
                + "\\ExClose()"
                + "\\Concat(GetEl('XL','0000001','B'),'|',GetEl('XL','0000003','A'),'|',GetEl('XL','0000004','A'))");
        // 42 lands in a numeric cell, so it loads back as 42.0, while the text cells come back as
        // written.
        assertThat(result).isEqualTo("42.0|new|tmpl");

        // Reopening the workbook shows that ExClose saved the changes into the same file.
        try (Workbook wb = WorkbookFactory.create(book)) {
            Sheet sheet = wb.getSheetAt(0);
            assertThat(sheet.getRow(0).getCell(1).getNumericCellValue()).isEqualTo(42.0);
            assertThat(sheet.getRow(1).getCell(0).getStringCellValue()).isEqualTo("text");
            assertThat(sheet.getRow(2).getCell(0).getStringCellValue()).isEqualTo("new");
            assertThat(sheet.getRow(3).getCell(0).getStringCellValue()).isEqualTo("tmpl");
        }
    }

    @Test
    void xlsWorkbookIsWrittenInPlaceOnClose() throws Exception {
        File book = dir.resolve("Book.xls").toFile();
        try (Workbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(book)) {
            wb.createSheet("S1").createRow(0);
            wb.write(out);
        }

        // The older binary .xls format goes through the same functions and is also saved in place
        // on ExClose.
        eval("SetVar('$ExFilePath$','" + book.getPath() + "')\\ExOpen('Book.xls')\\ExSetCells('C1','abc')\\ExClose()");

        try (Workbook wb = WorkbookFactory.create(book)) {
            assertThat(wb.getSheetAt(0).getRow(0).getCell(2).getStringCellValue()).isEqualTo("abc");
        }
    }
}
