/*
 * Tests XmlProcessService against a temporary directory that stands in for both the classpath and
 * the root folder. The service is built with `new`, and its collaborators are injected by field
 * name. The mocked ApplicationContext serves the schemes list and the XSD files from that
 * directory. ConfigService points the root there, so validation protocols and confirmation files
 * can be read straight back from disk. One test covers validation by file-name prefix and scheme
 * date range. Another creates PT/PB confirmations and parses them back, and the last parses
 * incoming check results per ITV.
 */
package ru.ixravik.delta.foiv.processing.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ixravik.delta.foiv.common.enums.FoivDir;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournal;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.processing.enums.Direction;
import ru.ixravik.delta.foiv.processing.enums.FileValidateStatus;
import ru.ixravik.delta.foiv.processing.exception.TagNotFoundException;
import ru.ixravik.delta.foiv.processing.model.ConfirmCreateInfo;
import ru.ixravik.delta.foiv.processing.model.ConfirmParams;
import ru.ixravik.delta.foiv.processing.model.ErrorFileInfo;
import ru.ixravik.delta.foiv.processing.model.ValidateInfo;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.service.MultiProfileParService;
import ru.ixravik.delta.foiv.shellapi.service.NotifyService;

/**
 * XML work of XmlProcessController: validation against the schemes list and XSDs (written here),
 * confirmations (PT/PB) with their rules, and reading the check result of incoming confirmations.
 */
class XmlProcessServiceTest {

    /**
     * A fresh directory for each test holds the XSDs, schemes.json, the xsd_check_logs protocols
     * and the written confirmations.
     */
    @TempDir
    Path dir;

    /**
     * The journal mock answers per test: only stubbed file names count as registered incoming
     * files.
     */
    private ProcessingJournalRepository journal;
    /**
     * Supplies the BIK of the bank chosen for PB2 confirmations.
     */
    private MultiProfileParService profilePar;
    private XmlProcessService service;

    @BeforeEach
    void setUp() throws Exception {
        // These files are found only when the requested location, once "classpath:" is removed, is
        // xsd/<name>, because of the resolver stubbed below.
        Path xsd = Files.createDirectories(dir.resolve("xsd"));
        // Code is exactly two digits, so Код="01" passes and Код="1" fails.
        Files.writeString(xsd.resolve("types.xsd"), """
                <xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" targetNamespace="urn:t">
                  <xs:simpleType name="Code"><xs:restriction base="xs:string"><xs:pattern value="\\d{2}"/></xs:restriction></xs:simpleType>
                </xs:schema>""");
        // The import gives no schemaLocation, so t:Code can resolve only when types.xsd is loaded
        // alongside, as the current ON_ entry's addXsdFiles lists.
        Files.writeString(xsd.resolve("main.xsd"), """
                <xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:t="urn:t">
                  <xs:import namespace="urn:t"/>
                  <xs:element name="Файл"><xs:complexType><xs:attribute name="Код" type="t:Code" use="required"/></xs:complexType></xs:element>
                </xs:schema>""");
        // A truncated schema, which drives the branch for a scheme that is found but cannot be
        // loaded.
        Files.writeString(xsd.resolve("broken.xsd"), "<xs:schema");
        // ON_ has an ended range pointing to old.xsd and a current one pointing to main.xsd, so
        // only the current one must be chosen. OLD_ has only an ended range, GONE_ is current but
        // names an absent file, BROKEN_ is current with the truncated file, and XX_ has no entry
        // at all.
        Files.writeString(dir.resolve("schemes.json"), """
                {"validation_schemes": [
                  {"prefix": "ON_", "xsdFile": "old.xsd", "bdate": "2000-01-01", "edate": "2001-12-31"},
                  {"prefix": "ON_", "xsdFile": "main.xsd", "addXsdFiles": ["types.xsd"], "bdate": "2020-01-01", "edate": "2999-12-31"},
                  {"prefix": "OLD_", "xsdFile": "main.xsd", "bdate": "2000-01-01", "edate": "2001-12-31"},
                  {"prefix": "GONE_", "xsdFile": "missing.xsd", "bdate": "2000-01-01", "edate": "2999-12-31"},
                  {"prefix": "BROKEN_", "xsdFile": "broken.xsd", "bdate": "2000-01-01", "edate": "2999-12-31"}
                ]}""");
        // Only the schemes-list location maps to schemes.json; any other location is resolved
        // under the temp directory after "classpath:" is stripped.
        ApplicationContext app = mock(ApplicationContext.class);
        when(app.getResource(anyString())).thenAnswer(a -> {
            String loc = a.getArgument(0);
            return new FileSystemResource(loc.equals("classpath:json/validation_schemes.json")
                    ? dir.resolve("schemes.json") : dir.resolve(loc.replace("classpath:", "")));
        });
        // The root folder is the temp directory, so protocols appear in dir/xsd_check_logs.
        ConfigService configService = mock(ConfigService.class);
        when(configService.getPathDir(FoivDir.ROOT)).thenReturn(dir);
        when(configService.getPluginVersion()).thenReturn("1.0");
        journal = mock(ProcessingJournalRepository.class);
        profilePar = mock(MultiProfileParService.class);

        // A real UtilityProcessService with NotifyService mocked, so its notifications go nowhere.
        UtilityProcessService utility = new UtilityProcessService();
        ReflectionTestUtils.setField(utility, "notifyService", mock(NotifyService.class));
        // ReflectionTestUtils.setField fails if a named field does not exist, so these names must
        // track the service's field names.
        service = new XmlProcessService();
        ReflectionTestUtils.setField(service, "app", app);
        ReflectionTestUtils.setField(service, "configService", configService);
        ReflectionTestUtils.setField(service, "processingJournalRepository", journal);
        ReflectionTestUtils.setField(service, "utilityProcessService", utility);
        ReflectionTestUtils.setField(service, "profileParService", profilePar);
    }

    /**
     * The upload's original file name drives scheme selection by its prefix; the XML text is sent
     * as UTF-8.
     */
    private ValidateInfo validate(String name, String xml) throws Exception {
        return service.validateXml(new MockMultipartFile("file", name, "text/xml", xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The protocol file takes the upload's base name with a .txt extension.
     */
    private String protocol(String name) throws Exception {
        return Files.readString(dir.resolve("xsd_check_logs").resolve(name));
    }

    @Test
    void filesAreValidatedByTheSchemeOfTheirPrefixAndDate() throws Exception {
        // Lower-case "on_" still selects the ON_ scheme, and the guid is the file name without its
        // extension.
        ValidateInfo ok = validate("on_1.xml", "<Файл Код=\"01\"/>");
        assertThat(ok.getStatus()).isEqualTo(FileValidateStatus.VALID.getName());
        assertThat(ok.getGuid()).isEqualTo("on_1");
        assertThat(protocol("on_1.txt")).isEqualTo("Файл успешно прошел проверку по XSD-схеме");

        ValidateInfo bad = validate("ON_2.xml", "<Файл\nКод=\"1\"/>");
        assertThat(bad.getStatus()).isEqualTo(FileValidateStatus.ERROR.getName());
        assertThat(protocol("ON_2.txt")).startsWith("Строка 2, позиция");

        // XML that cannot be parsed yields ERROR with a parse message, not ABSENT.
        ValidateInfo broken = validate("ON_3.xml", "<Файл");
        assertThat(broken.getStatus()).isEqualTo(FileValidateStatus.ERROR.getName());
        assertThat(protocol("ON_3.txt")).startsWith("Ошибка разбора XML");
        // The scheme is found and in date, but it cannot be loaded, which is reported as ERROR.
        assertThat(validate("BROKEN_1.xml", "<a/>").getStatus()).isEqualTo(FileValidateStatus.ERROR.getName());
        assertThat(protocol("BROKEN_1.txt")).startsWith("Некорректная XSD-схема");

        // Valid content still yields ABSENT when no range of the prefix is current.
        assertThat(validate("OLD_1.xml", "<Файл Код=\"01\"/>").getStatus()).isEqualTo(FileValidateStatus.ABSENT.getName());
        assertThat(validate("XX_1.xml", "<a/>").getMessage()).isEqualTo("Для переданного файла отсутствует описание XSD-схема");
        // The scheme is current but its file is missing, so the message names that file.
        ValidateInfo gone = validate("GONE_1.xml", "<a/>");
        assertThat(gone.getStatus()).isEqualTo(FileValidateStatus.ABSENT.getName());
        assertThat(gone.getMessage()).isEqualTo("Отсутствует XSD-схема: missing.xsd");
    }

    /**
     * Defaults for every confirmation field. checkCode "02" is the one code accepted for archives
     * below, and ffff is the suffix seen in PB2 names.
     */
    private ConfirmParams.ConfirmParamsBuilder confirm(String ptType, String... files) {
        return ConfirmParams.builder().ptType(ptType).ptPath(dir.toString()).fileName(List.of(files))
                .checkCode("02").desc("Ошибка формата").phone("123").position("Инженер").fio("Иванов").ffff("0001");
    }

    @Test
    void confirmationsFollowTheirRulesAndReadBack() throws Exception {
        // The stub returns one incoming journal record for this archive, so it counts as
        // registered. NOTREG.ARJ is not stubbed, so Mockito's empty list makes it unregistered.
        String af = "AFT_1234567_7702000_20240131_001.ARJ";
        when(journal.findByFileNameAndDirectionId(af, Direction.IN.getId())).thenReturn(List.of(new ProcessingJournal()));

        // Of three files only NOTREG.ARJ fails, yet isAllCreated turns false.
        ConfirmCreateInfo res = service.createXmlDocument(confirm("PT1", "BFN_1.xml", af, "NOTREG.ARJ").build());
        assertThat(res.getIsAllCreated()).isFalse();
        assertThat(res.getErrorFiles()).extracting(ErrorFileInfo::getFileName).containsExactly("NOTREG.ARJ");
        // The output name is ptType + "_" + the source name; an archive's .ARJ is replaced by
        // .xml, as the check below shows.
        Path pt1 = dir.resolve("PT1_BFN_1.xml");
        // Reading as ISO-8859-1 checks the declared windows-1251 encoding without decoding the
        // Cyrillic content.
        assertThat(new String(Files.readAllBytes(pt1), StandardCharsets.ISO_8859_1)).contains("encoding=\"windows-1251\"");
        // Reading back with ITV_NS maps the written code and description to checkCode and
        // checkMessage.
        Map<String, String> back = service.parseXml(pt1.toFile(), FoivItv.ITV_NS);
        assertThat(back).containsEntry("checkCode", "02").containsEntry("checkMessage", "Ошибка формата");
        assertThat(dir.resolve("PT1_AFT_1234567_7702000_20240131_001.xml")).exists();

        // archives take neither PT2/PB2 nor the code 01
        res = service.createXmlDocument(confirm("PT2", af).build());
        // PT2 is refused for an archive, and the error text names the type.
        assertThat(res.getErrorFiles()).singleElement().extracting(ErrorFileInfo::getErrorText).asString().contains("PT2");
        // Code 01 is refused for an archive even with PT1.
        res = service.createXmlDocument(confirm("PT1", af).checkCode("01").build());
        assertThat(res.getIsAllCreated()).isFalse();

        // PB2 answers only files of the chosen bank's BIK and carries the ffff suffix
        when(profilePar.getBankStringPar("0012/0003", BankPar.BIK)).thenReturn("044525045");
        res = service.createXmlDocument(confirm("PB2", "BNS_4525045_1.xml", "BNS_9999999_1.xml").strId("0012/0003").build());
        assertThat(res.getErrorFiles()).extracting(ErrorFileInfo::getFileName).containsExactly("BNS_9999999_1.xml");
        // The PB2 name is type + "_" + base name + "_" + ffff + ".xml".
        Path pb2 = dir.resolve("PB2_BNS_4525045_1_0001.xml");
        assertThat(service.parseXml(pb2.toFile(), FoivItv.ITV_MZ)).containsEntry("checkCode", "02");
        // The file is read as windows-1251. Phone, surname and the file name without its extension
        // are written as attributes.
        assertThat(Files.readString(pb2, java.nio.charset.Charset.forName("windows-1251")))
                .contains("ТелОтпр=\"123\"", "ФамОтпр=\"Иванов\"", "ИмяФайла=\"BNS_4525045_1\"");
    }

    @Test
    void incomingCheckResultsAreReadPerItv() throws Exception {
        // For XZ, REZ_ES gives checkCode, and when it is non-zero ERRORS_ES feeds the message
        // "Количество ошибок: N"; a missing REZ_ES throws.
        Path xz = dir.resolve("xz.xml");
        Files.writeString(xz, "<r><REZ_ES>0</REZ_ES></r>");
        // containsExactly proves that code 0 adds no checkMessage.
        assertThat(service.parseXml(xz.toFile(), FoivItv.ITV_XZ)).containsExactly(Map.entry("checkCode", "0"));
        Files.writeString(xz, "<r><REZ_ES>1</REZ_ES><ERRORS_ES>3</ERRORS_ES></r>");
        assertThat(service.parseXml(xz.toFile(), FoivItv.ITV_XZ)).containsEntry("checkMessage", "Количество ошибок: 3");
        Files.writeString(xz, "<r/>");
        assertThatThrownBy(() -> service.parseXml(xz.toFile(), FoivItv.ITV_XZ)).isInstanceOf(TagNotFoundException.class);

        Path mz = dir.resolve("mz.xml");
        // With two Результат elements the expected code is the second one's, 01, and no message is
        // added.
        Files.writeString(mz, "<Файл><Результат КодРезПроверки=\"05\"/><Результат КодРезПроверки=\"01\"/></Файл>");
        assertThat(service.parseXml(mz.toFile(), FoivItv.ITV_MZ)).containsExactly(Map.entry("checkCode", "01"));
        // For MZ a РезПроверки element is not accepted, and the message names the tag Результат.
        Files.writeString(mz, "<Файл><РезПроверки КодРезПроверки=\"01\"/></Файл>");
        assertThatThrownBy(() -> service.parseXml(mz.toFile(), FoivItv.ITV_MZ)).isInstanceOf(TagNotFoundException.class)
                .hasMessage("Не найден тэг Результат");
        // For NS a РезПроверки element without КодРезПроверки throws.
        Files.writeString(mz, "<Файл><РезПроверки Пояснение=\"x\"/></Файл>");
        assertThatThrownBy(() -> service.parseXml(mz.toFile(), FoivItv.ITV_NS)).isInstanceOf(TagNotFoundException.class);
    }
}
