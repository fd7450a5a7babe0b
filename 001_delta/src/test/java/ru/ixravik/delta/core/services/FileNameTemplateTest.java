/*
 * Checks how FileNameTemplate builds an output file name from the template in the plugin
 * parameters. It is driven either by explicit code, date and bik arguments or by a MainLogic
 * instance that supplies them. Before each test the static ProfileComponent.paramService is
 * swapped for a mock returning a single bank and a shared Tmpl that each test fills, and after
 * each test the previous reference is put back. Test files are written into a JUnit temp
 * directory. The expected names show that placeholders in braces are filled from the arguments,
 * the XML root attributes, the file's modification time or the user supplier. They also show that
 * unknown placeholders stay as written and that the source file's directory and extension are
 * kept.
 */
package ru.ixravik.delta.core.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.psd.profile.model.profile.Bank;
import ru.ixravik.delta.psd.profile.model.profile.PluginParams;
import ru.ixravik.delta.psd.profile.model.profile.Tmpl;
import ru.ixravik.delta.psd.profile.service.ParamsService;

/**
 * Имя файла по шаблону из параметров плагина: как его строят CoreServiceImpl.getFileNameTemplate
 * (без MainLogic) и AsyncProcess/XsdCallback (с MainLogic).
 */
class FileNameTemplateTest {

    static {
        // As inside the application, where CoreServiceImpl clears it before Config's pool is made.
        ConfigX.runJVM = false;
    }

    /**
     * Sent without a leading zero, as an integer bik would print; the bank's realBik keeps the
     * zero.
     */
    private static final String BIK = "44525000";

    @TempDir
    Path dir;

    /**
     * Shared with the mocked parameters, so a setter call in a test changes the template the code
     * under test reads.
     */
    private final Tmpl tmpl = new Tmpl("", "", "", "");
    /**
     * Holds the static reference found before the test, so restore() can put it back for other
     * test classes.
     */
    private AtomicReference<ParamsService> savedParamService;

    @BeforeEach
    void profile() {
        // Only one bank is listed, and its bik matches BIK, so lookups by bik find it.
        Bank bank = Bank.builder().bik(Integer.valueOf(BIK)).realBik("044525000").regnom("1481").okpo("00032537").build();
        PluginParams params = new PluginParams();
        params.setTmpl(tmpl);
        params.setBanks(List.of(bank));
        ParamsService paramsService = mock(ParamsService.class);
        when(paramsService.getPluginParams()).thenReturn(params);
        savedParamService = ProfileComponent.paramService;
        ProfileComponent.paramService = new AtomicReference<>(paramsService);
    }

    @AfterEach
    void restore() {
        ProfileComponent.paramService = savedParamService;
    }

    private File file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    @Test
    void xmlTemplateTakesDateAndIdFromRootAttributes() throws Exception {
        // All four placeholders are filled: {Код} from the bik argument, {ОтчДата} from the report
        // date without hyphens, and the last two from root attributes of the XML.
        tmpl.setXml("{Код}_{ОтчДата}_{ДатаВремяФормирования}_{УникИдОЭС}");
        File xml = file("report.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Отчет ДатаВремяФормирования=\"2024-01-02T03:04:05\" УникИдОЭС=\"abc\"><a/></Отчет>");

        String name = FileNameTemplate.get(TemplateFileName.XML, "F0409101", "2024-01-01", BIK, xml, () -> "tester");

        // The result is a full path in the source file's directory with .xml kept:
        // 2024-01-02T03:04:05 becomes 20240102030405.
        assertThat(name).isEqualTo(dir.resolve(BIK + "_20240101_20240102030405_abc.xml").toString());
    }

    @Test
    void nonXmlFileTakesDateFromModificationTime() throws Exception {
        tmpl.setPrint("{ДатаВремяФормирования}_{ИмяПользователя}");
        File xlsx = file("r.xlsx", "x");
        // A non-XML file has no root attributes, so the date-time comes from the file's
        // modification time, set here to 2024-03-04 05:06:07 local time.
        xlsx.setLastModified(LocalDateTime.of(2024, 3, 4, 5, 6, 7).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());

        String name = FileNameTemplate.get(TemplateFileName.PRINT, "F0409101", "2024-01-01", BIK, xlsx, () -> "tester");

        // 20240304050607 is that time, and the user name comes from the supplier.
        assertThat(new File(name).getName()).isEqualTo("20240304050607_tester.xlsx");
    }

    @Test
    void withMainLogicAddsBankValuesPrefixAndReplacesInvalidSymbols() throws Exception {
        // The colon is not allowed in a file name, and {Нет} is not a known placeholder.
        tmpl.setPrint("{БИК}:{РегистрационныйНомер}_{КодФормы}_{ИмяПользователя}_{Нет}");
        File xlsx = file("r.xlsx", "x");
        MainLogic logic = new MainLogic(dir.toFile(), () -> "tester");
        // MainLogic must be initialised with bik and date, and then with the form code, before
        // FileNameTemplate can read them from it.
        logic.init(BIK, "2024-01-01", false);
        logic.init_params(null, "F0409101", null, null, null, null, false);
        try {
            // The prefix and additional variables set here change the resulting name.
            logic.Evaluate("SetVar('prefix$code','P_')\\SetVar('additional$code','_2')");

            String name = FileNameTemplate.get(TemplateFileName.PRINT, logic, xlsx);

            // Expected: the prefix 'P_' starts the name, {БИК} takes realBik 044525000, ':'
            // becomes '-', '_2' follows the form code, and {Нет} is left as written.
            assertThat(name).isEqualTo(dir.resolve("P_044525000-1481_F0409101_2_tester_{Нет}.xlsx").toString());
        } finally {
            // cleanup runs even when the assertion fails.
            logic.cleanup();
        }
    }

    @Test
    void controlWithoutTemplateKeepsFileName() throws Exception {
        // No CONTROL template is set, since the Tmpl starts with empty strings.
        File xml = file("protocol.xml", "<a/>");

        // The bare file name is returned, not the full path as in the templated cases.
        assertThat(FileNameTemplate.get(TemplateFileName.CONTROL, "F0409101", "2024-01-01", BIK, xml, () -> "tester"))
                .isEqualTo("protocol.xml");
    }

    @Test
    void rejectsUnpairedGroupAndMissingFile() throws Exception {
        // A brace opened inside another group is an error, and the message gives its position: the
        // second '{' is the fifth character.
        tmpl.setXml("{Код{ОтчДата}}");
        File xml = file("report.xml", "<a/>");

        assertThatThrownBy(() -> FileNameTemplate.get(TemplateFileName.XML, "F0409101", "2024-01-01", BIK, xml, () -> "tester"))
                .hasMessageContaining("ошибка открытия группы (позиция:5)");
        assertThatThrownBy(() -> FileNameTemplate.get(TemplateFileName.XML, "F0409101", "2024-01-01", BIK,
                dir.resolve("absent.xml").toFile(), () -> "tester"))
                .hasMessageContaining("Файл не найден");
    }
}
