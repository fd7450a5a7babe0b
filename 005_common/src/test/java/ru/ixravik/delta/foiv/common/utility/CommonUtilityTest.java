/*
 * Exercises the shared static helpers against a JUnit temporary directory and in-memory UTF-8
 * streams: FileUtil for writing, listing, deleting and placeholder paths, PropUtil for rewriting
 * properties lines, XmlUtil and XpathUtil for parsing, and BankIdUtil and TicketUtil for id
 * formats. Each test builds its own files under dir, so no test depends on another's files. The
 * path test also sets ENV_USERDIR through the static Storage, which the placeholder swap then
 * uses.
 */
package ru.ixravik.delta.foiv.common.utility;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.ixravik.delta.foiv.common.dto.DirEntry;
import ru.ixravik.delta.foiv.common.exception.FileIOException;
import ru.ixravik.delta.foiv.common.storage.Storage;
import ru.ixravik.delta.foiv.common.storage.StorageItem;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.common.utility.exception.XmlException;

/**
 * The 005 utilities the jobs call: files and paths (props update, TEMP cleaning, file system
 * browsing, profile paths), XML checks (profile parsing) and bank/ticket ids.
 */
class CommonUtilityTest {

    /**
     * JUnit creates a fresh directory for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * Encodes literal XML as UTF-8 bytes, so the parser reads exactly the given text.
     */
    private static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void linesAreWrittenWithBackupOfThePreviousFile() throws Exception {
        Path props = dir.resolve("delta-foiv.properties");
        // The first write has no backup suffix and simply creates the file with a=1.
        FileUtil.writeLinesToFile(props, List.of("a=1"), StandardCharsets.UTF_8);
        // With ".bak" the previous content a=1 is kept under the file name plus suffix, and the
        // new lines replace the original.
        FileUtil.writeLinesToFile(props, List.of("a=2", "b=3"), StandardCharsets.UTF_8, ".bak");

        assertThat(Files.readAllLines(props)).containsExactly("a=2", "b=3");
        assertThat(Files.readAllLines(dir.resolve("delta-foiv.properties.bak"))).containsExactly("a=1");

        // without a suffix the file is simply replaced, the old backup stays as it was
        FileUtil.writeLinesToFile(props, List.of("a=4"), StandardCharsets.UTF_8, " ");
        assertThat(Files.readAllLines(props)).containsExactly("a=4");
        assertThat(Files.readAllLines(dir.resolve("delta-foiv.properties.bak"))).containsExactly("a=1");

        // A missing parent directory makes the write fail with the module's FileIOException.
        assertThatThrownBy(() -> FileUtil.writeLinesToFile(dir.resolve("no/such/file"), List.of("x"), StandardCharsets.UTF_8))
                .isInstanceOf(FileIOException.class);
    }

    @Test
    void aContinuedValueIsUpdatedAsOneEntry() throws Exception {
        // The comment line ends in a backslash but does not join the next line; a.key's value
        // continues onto the indented line, which is joined with its leading spaces dropped,
        // giving abcdef.
        List<String> lines = List.of("# note \\", "a.key=abc\\", "   def", "b=1");
        Properties props = new Properties();
        props.setProperty("b", "2");

        // Only b is in props, yet a.key is still written back as one joined line; b=1 takes the
        // new value 2.
        assertThat(PropUtil.updateLinesFromProps(lines, props)).containsExactly("# note \\", "a.key=abcdef", "b=2");
    }

    @Test
    void directoriesAreListedFirstAndTreesDeletedWhole() throws Exception {
        Files.createDirectories(dir.resolve("beta/inner"));
        Files.createDirectories(dir.resolve("Alpha"));
        Files.writeString(dir.resolve("a.txt"), "x");
        Files.writeString(dir.resolve("beta/inner/deep.txt"), "x");

        // With the first flag false files are listed too, directories first (Alpha, beta) and then
        // a.txt; hasDirs is true only for beta, which holds inner.
        List<DirEntry> all = FileUtil.getDirList(dir.toString(), false, true);
        assertThat(all).extracting(DirEntry::getEntryName).containsExactly("Alpha", "beta", "a.txt");
        assertThat(all).extracting(DirEntry::isHasDirs).containsExactly(false, true, false);
        // With the first flag true only the two directories come back.
        assertThat(FileUtil.getDirList(dir.toString(), true, false)).extracting(DirEntry::getEntryName)
                .containsExactly("Alpha", "beta");
        // A directory that does not exist yields an empty list rather than an exception.
        assertThat(FileUtil.getDirList(dir.resolve("missing").toString(), false, false)).isEmpty();

        // delete removes beta together with inner and deep.txt, leaving the sibling Alpha in
        // place.
        FileUtil.delete(dir.resolve("beta").toFile());
        assertThat(dir.resolve("beta")).doesNotExist();
        assertThat(dir.resolve("Alpha")).exists();
    }

    @Test
    void pathsSwapTheUserDirPlaceholderBothWays() throws Exception {
        String userDir = dir.toString();
        // The user dir is set through the static Storage before any placeholder call, since both
        // swaps depend on it.
        Storage.setItem(StorageItem.ENV_USERDIR, userDir);

        // injectPath replaces the leading user dir with ${user.dir} and resolvePath reverses it; a
        // path outside the user dir passes through unchanged.
        String injected = FileUtil.injectPath(userDir + "/PROFILE/in");
        assertThat(injected).isEqualTo("${user.dir}/PROFILE/in");
        assertThat(FileUtil.resolvePath(injected)).isEqualTo(userDir + "/PROFILE/in");
        assertThat(FileUtil.resolvePath("/other/place")).isEqualTo("/other/place");

        // createDir makes PROFILE and in in one call; isFileExists is false for a directory, and
        // createDir returns false where a regular file already holds the path.
        assertThat(FileUtil.createDir(FileUtil.resolvePath(injected))).isTrue();
        assertThat(FileUtil.isDirExists(userDir + "/PROFILE/in")).isTrue();
        assertThat(FileUtil.isFileExists(userDir + "/PROFILE/in")).isFalse();
        Files.writeString(dir.resolve("f.txt"), "x");
        assertThat(FileUtil.createDir(dir.resolve("f.txt").toString())).isFalse();
        assertThat(FileUtil.isFileExists(dir.resolve("f.txt").toString())).isTrue();
    }

    @Test
    void xmlElementsAreFoundAndExternalDtdIsRefused() throws Exception {
        assertThat(XmlUtil.getRootXmlElement(text("<root a=\"1\"><b/></root>")).getAttribute("a")).isEqualTo("1");
        // The first b in document order wins (x=2); with the third argument false a missing tag
        // gives null, with true it throws XmlException.
        assertThat(XmlUtil.getFirstXmlElement(text("<root><b x=\"2\"/><b x=\"3\"/></root>"), "b", true)
                .getAttribute("x")).isEqualTo("2");
        assertThat(XmlUtil.getFirstXmlElement(text("<root/>"), "b", false)).isNull();
        assertThatThrownBy(() -> XmlUtil.getFirstXmlElement(text("<root/>"), "b", true)).isInstanceOf(XmlException.class);

        // The DTD file really exists and is addressed by a file URI, so the XmlException shows the
        // external DTD is refused, not that the file is missing.
        Path dtd = dir.resolve("ext.dtd");
        Files.writeString(dtd, "<!ELEMENT root ANY>");
        String doc = "<!DOCTYPE root SYSTEM \"" + dtd.toUri() + "\"><root/>";
        assertThatThrownBy(() -> XmlUtil.getRootXmlElement(text(doc))).isInstanceOf(XmlException.class);
    }

    @Test
    void aMissingBooleanTagKeepsTheDefault() throws Exception {
        XPath xpath = XPathFactory.newInstance().newXPath();
        Element root = XmlUtil.getRootXmlElement(text("<p blocked=\"false\"><q/></p>"));

        // q has no blocked attribute, so the default true comes back.
        assertThat(XpathUtil.getTagBooleanValue(xpath, root, "./q/@blocked", true)).isTrue();
        // getFirstChild is q because the literal has no whitespace text between the tags; q lacks
        // the attribute, so again the default.
        assertThat(XpathUtil.getTagBooleanValue(xpath, (Node) root.getFirstChild(), "./@blocked", true)).isTrue();
        // Only the root's own blocked="false" overrides the default.
        assertThat(XpathUtil.getTagBooleanValue(xpath, (Node) root, "./@blocked", true)).isFalse();
    }

    @Test
    void bankIdsConvertBothWaysWithinTheirBounds() throws Exception {
        // Parts are zero-padded to four digits; the asserted pairs show the int form as a leading
        // 1 followed by both four-digit parts, e.g. 1481/0002 and 114810002.
        assertThat(BankIdUtil.strIdFromNums(12, 3)).isEqualTo("0012/0003");
        assertThat(BankIdUtil.intIdFromStrId("1481/0002")).isEqualTo(114810002);
        assertThat(BankIdUtil.strIdFromIntId(114810002)).isEqualTo("1481/0002");
        assertThat(BankIdUtil.strIdFromIntId(BankIdUtil.intIdFromNums(9999, 9999))).isEqualTo("9999/9999");

        // Each sample breaks the shape of the valid ids: short parts, a dash, no slash, a blank,
        // letters.
        for (String bad : new String[] {"12/3", "0012-0003", "00120003", " ", "abcd/0001"}) {
            assertThatThrownBy(() -> BankIdUtil.checkStrId(bad)).as(bad).isInstanceOf(BankIdCheckException.class);
        }
        // Out-of-range input, such as a part of 10000 or -1, throws BankIdCheckException instead
        // of being wrapped or cut.
        assertThatThrownBy(() -> BankIdUtil.strIdFromIntId(100000000)).isInstanceOf(BankIdCheckException.class);
        assertThatThrownBy(() -> BankIdUtil.strIdFromNums(10000, 1)).isInstanceOf(BankIdCheckException.class);
        assertThatThrownBy(() -> BankIdUtil.intIdFromNums(1, -1)).isInstanceOf(BankIdCheckException.class);
    }

    @Test
    void ticketIdsSplitIntoBankItvAndDirection() {
        // makeId joins bank id, ITV and direction with dashes and upper-cases only the direction;
        // an id without a direction gives null from getItv.
        String tid = TicketUtil.makeId("0012/0003", "mz", "dir_in");
        assertThat(tid).isEqualTo("0012/0003-mz-DIR_IN");
        assertThat(TicketUtil.isMatchStrId(tid, "0012/0003")).isTrue();
        assertThat(TicketUtil.isMatchItv(tid, "mz")).isTrue();
        assertThat(TicketUtil.isMatchItvDir(tid, "DIR_IN")).isTrue();
        assertThat(TicketUtil.isMatchItvDir(tid, "DIR_OUT")).isFalse();
        assertThat(TicketUtil.getItv("0012/0003-mz")).isNull();
    }
}
