/*
 * Tests UtilityProcessService directly, with no mocks, against files in a JUnit temp dir. One test
 * covers listing a stream folder and the name helpers: masks, prefixes, stream lookup by id, and
 * the bank string from an integer id. The other moves a rejected file together with a protocol
 * file, then unpacks a zip with cp866 entry names into one flat folder.
 */
package ru.ixravik.delta.foiv.processing.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.ixravik.delta.foiv.processing.model.DataFileInfo;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;

/**
 * File handling the stream handlers share: which files a stream picks up and by which name rules,
 * rejected files moved with their protocol, and transport zips unpacked.
 */
class UtilityProcessServiceTest {

    @TempDir
    Path dir;

    private final UtilityProcessService utility = new UtilityProcessService();

    @Test
    void streamFilesAreListedAndCheckedByMaskAndPrefix() throws Exception {
        Files.writeString(dir.resolve("PSEI_0012_0003_20240131_002.ARJ"), "2");
        Files.writeString(dir.resolve("PSEI_0012_0003_20240131_001.arj"), "1");
        Files.createDirectories(dir.resolve("sub"));

        // Only regular files are listed and the sub folder is skipped. Names come back in name
        // order with the type upper-cased, so the lower-case .arj still yields ARJ.
        List<DataFileInfo> files = utility.getDataFileList(FoivItv.ITV_TZ, dir.toString());
        assertThat(files).extracting(DataFileInfo::getFileName)
                .containsExactly("PSEI_0012_0003_20240131_001.arj", "PSEI_0012_0003_20240131_002.ARJ");
        assertThat(files).extracting(DataFileInfo::getFileType).containsExactly("ARJ", "ARJ");
        // A missing folder gives an empty list rather than an exception.
        assertThat(utility.getDataFileList(FoivItv.ITV_TZ, dir.resolve("none").toString())).isEmpty();

        String mask = FoivItv.ITV_TZ.getMask();
        assertThat(utility.isNameMatches("PSEI_0012_0003_20240131_001.ARJ", mask)).isTrue();
        assertThat(utility.isNameMatches("PSEI_12_0003_20240131_001.ARJ", mask)).isFalse();
        // An empty mask matches anything. A mask may hold several regular expressions separated by
        // semicolons, and a match on any one of them is enough.
        assertThat(utility.isNameMatches("anything", "")).isTrue();
        assertThat(utility.isNameMatches("B1", "^A\\d$;^B\\d$")).isTrue();
        // The lower-case name psei_1.arj passes against the comma-split TZ prefix list, while
        // AFN_1.arj does not.
        assertThat(utility.startsWith("psei_1.arj", List.of(FoivItv.ITV_TZ.getPrefix().split(",")))).isTrue();
        assertThat(utility.startsWith("AFN_1.arj", List.of(FoivItv.ITV_TZ.getPrefix().split(",")))).isFalse();
        assertThat(utility.getFoivItv("tz")).isEqualTo(FoivItv.ITV_TZ);
        // Stream lookup is case-sensitive: tz finds ITV_TZ, while TZ finds nothing.
        assertThat(utility.getFoivItv("TZ")).isNull();
        // 100120003 gives regnum 0012 and branch 0003, while 1 has no such form and gives null.
        assertThat(utility.strIdFromIntId(100120003)).isEqualTo("0012/0003");
        assertThat(utility.strIdFromIntId(1)).isNull();
    }

    @Test
    void rejectedFilesMoveWithTheirProtocolAndZipsUnpackFlat() throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        Files.writeString(in.resolve("report.v2.xml"), "data");
        DataFileInfo info = DataFileInfo.builder().filePath(in.toString()).fileName("report.v2.xml")
                .comment("Некорректная структура наименования АФ").build();

        // The target folder does not exist yet and is created by the move.
        utility.moveFile(info, dir.resolve("error/2024").toString());

        assertThat(in.resolve("report.v2.xml")).doesNotExist();
        assertThat(dir.resolve("error/2024/report.v2.xml")).hasContent("data");
        // The protocol is named from the part before the first dot, so report.v2.xml gives
        // report.err, and it holds the file's comment text.
        assertThat(dir.resolve("error/2024/report.err")).hasContent("Некорректная структура наименования АФ");

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Writes a Cyrillic name, a name with parent segments, a directory entry and a nested
        // file; each file's content is its own entry name.
        try (ZipOutputStream zip = new ZipOutputStream(zipped, Charset.forName("cp866"))) {
            for (String name : new String[] {"Квитанция.xml", "../../evil.txt", "folder/", "folder/inner.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        Path out = Files.createDirectories(dir.resolve("out"));
        List<String> names = utility.extractZip(new ByteArrayInputStream(zipped.toByteArray()), out.toString(), "xml");

        // Directory entries are dropped and every file is written under its bare name in out, so
        // ../../evil.txt lands there and nothing reaches the parent folders.
        assertThat(names).containsExactly("Квитанция.xml", "evil.txt", "inner.txt");
        assertThat(out.resolve("evil.txt")).hasContent("../../evil.txt");
        assertThat(dir.resolve("evil.txt")).doesNotExist();
    }
}
