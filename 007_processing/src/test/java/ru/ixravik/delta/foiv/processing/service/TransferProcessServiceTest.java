/*
 * Tests the transfer service with the real XmlProcessService and UtilityProcessService, a mocked
 * journal, profile service and stream service, and a temporary directory tree. The first test
 * checks name and size validation against TransferParams built by one helper. The second builds an
 * ARJ with the arj command, then unpacks it to inspect the data file and the XML header. The third
 * uploads files into the TZ stream's base output folder and checks which are rejected and how
 * journal rows change. setUp needs an arj executable on the path and fails without one.
 */
package ru.ixravik.delta.foiv.processing.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.Element;

import ru.ixravik.delta.foiv.common.enums.FoivDir;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournal;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.utility.OsUtil;
import ru.ixravik.delta.foiv.processing.enums.ProcessStatus;
import ru.ixravik.delta.foiv.processing.model.ErrorFileInfo;
import ru.ixravik.delta.foiv.processing.model.TransferFileInfo;
import ru.ixravik.delta.foiv.processing.model.TransferParams;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.enums.ItvSubDir;
import ru.ixravik.delta.foiv.profile.service.MultiProfileParService;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;
import ru.ixravik.delta.foiv.shellapi.service.NotifyService;

/**
 * Archive names and formats of /foiv/service/rest/process transfer (TransferProcessController):
 * name checks, ARJ archives built with the real arj, and files put up for sending.
 */
class TransferProcessServiceTest {

    /**
     * The bank string that the profile stub for the TZ base folder is keyed on. Its integer form,
     * 100120003, is what the journal stubs use.
     */
    private static final String STR_ID = "0012/0003";

    @TempDir
    Path dir;

    private ProcessingJournalRepository journal;
    private MultiProfileParService profilePar;
    private TransferProcessService service;
    private Path out;
    private Path dirBase;

    @BeforeEach
    void setUp() throws Exception {
        // Points OsUtil at an arj program found by name. The assertion turns a missing program
        // into a setUp failure with a clear message, rather than errors later in the tests.
        OsUtil.setArjExecutable("arj");
        assertThat(OsUtil.isArjSet()).as("arj must be installed").isTrue();
        out = Files.createDirectories(dir.resolve("out"));
        // The base folder is only resolved here, not created; the third test creates it.
        dirBase = dir.resolve("base");

        ConfigService configService = mock(ConfigService.class);
        when(configService.getPathDir(FoivDir.TEMP)).thenReturn(Files.createDirectories(dir.resolve("temp")));
        when(configService.isOsLinux()).thenReturn(true);
        journal = mock(ProcessingJournalRepository.class);
        profilePar = mock(MultiProfileParService.class);
        // Every stream counts as in use for any bank.
        when(profilePar.isItvUsed(anyString(), any())).thenReturn(true);
        when(profilePar.getItvAfSubDir(STR_ID, FoivItv.ITV_TZ, ItvDir.DIR_OUT, ItvSubDir.DIR_BASE)).thenReturn(dirBase.toString());

        UtilityProcessService utility = new UtilityProcessService();
        ReflectionTestUtils.setField(utility, "notifyService", mock(NotifyService.class));
        service = new TransferProcessService();
        ReflectionTestUtils.setField(service, "configService", configService);
        ReflectionTestUtils.setField(service, "xmlProcessService", new XmlProcessService());
        ReflectionTestUtils.setField(service, "utilityProcessService", utility);
        ReflectionTestUtils.setField(service, "profileParService", profilePar);
        ReflectionTestUtils.setField(service, "loggerService", mock(LoggerService.class));
        ReflectionTestUtils.setField(service, "processingJournalRepository", journal);
        ReflectionTestUtils.setField(service, "streamProcessService", mock(StreamProcessService.class));
    }

    /**
     * Wraps bytes as an uploaded multipart file. The original name given here is the one the
     * service checks.
     */
    private static MultipartFile file(String name, byte[] content) {
        return new MockMultipartFile("file", name, "application/octet-stream", content);
    }

    /**
     * Parameters for the bank with regnum 0012 and branch 0003, with a fixed report date and bank
     * name and the given format and output path.
     */
    private static TransferParams transfer(String format, String path) {
        return TransferParams.builder().format(format).path(path).repDate("2024-01-31").bankName("Банк")
                .bankRegNum("0012").bankFilNum("0003").build();
    }

    @Test
    void transferNamesFollowTheFormatAndTheBank() {
        // Under the ПС и ВБК format, a VBK name with .ARJ and a KR_ name with the numbered
        // extension .A01 both pass. The same KR_ name with _A01 instead of a dot fails, and a ZVBK
        // prefix belongs to another format and fails here. An unknown format accepts nothing.
        TransferParams vbk = transfer("ПС и ВБК", null);
        assertThat(service.checkFileNameStructure("VBK00120003_123456.ARJ", vbk)).isTrue();
        assertThat(service.checkFileNameStructure("KR_00120003_123456.A01", vbk)).isTrue();
        assertThat(service.checkFileNameStructure("KR_00120003_123456_A01", vbk)).isFalse();
        assertThat(service.checkFileNameStructure("ZVBK00120003_123456.ARJ", vbk)).isFalse();
        // The ZVBK format takes an extra two-digit suffix and accepts a lower-case extension.
        assertThat(service.checkFileNameStructure("ZVBK00120003_123456_01.a01", transfer("ZVBK", null))).isTrue();
        assertThat(service.checkFileNameStructure("VBK00120003_123456.ARJ", transfer("нет такого", null))).isFalse();

        // checkFileName also matches the bank. The eight digits after the prefix must be the
        // regnum followed by the branch: 0012 and 0003 give 00120003, so 00120004 and 01230003
        // fail.
        assertThat(service.checkFileName("VBK00120003_123456.ARJ", vbk)).isTrue();
        assertThat(service.checkFileName("KR_00120003_123456.ARJ", vbk)).isTrue();
        assertThat(service.checkFileName("VBK00120004_123456.ARJ", vbk)).isFalse();
        assertThat(service.checkFileName("ZVBK00120003_123456.ARJ", transfer("VBKClose", null))).isTrue();
        assertThat(service.checkFileName("ZVBK01230003_123456.ARJ", transfer("VBKClose", null))).isFalse();

        // The size limit is 50 MiB inclusive: 52,428,800 bytes pass and one byte more fails.
        assertThat(service.checkFileSize(50L * 1024 * 1024)).isTrue();
        assertThat(service.checkFileSize(50L * 1024 * 1024 + 1)).isFalse();
    }

    @Test
    void aTransferArchiveCarriesItsHeaderUnderAFreeName() throws Exception {
        // An existing TRANSFER.ARJ in the output folder makes the service pick the next free name,
        // TRANSFER001.ARJ.
        Files.writeString(out.resolve("TRANSFER.ARJ"), "taken");
        Map<String, Object> res = service.createTransferArj(transfer("ПС и ВБК", out.toString()),
                new MultipartFile[] {file("VBK00120003_123456.ARJ", "x".getBytes()), file("form.kfb", "y".getBytes())},
                false, null, STR_ID);

        // count is 1 although two files were uploaded. The .kfb form appears in the header as a
        // report, not as a data file.
        assertThat(res).containsEntry("name", "TRANSFER001.ARJ").containsEntry("count", 1);
        Path unpacked = Files.createDirectories(dir.resolve("unpacked"));
        // Unpacks with arj's e command into a fresh folder, which must then hold the uploaded
        // archive and an XML header side by side.
        assertThat(OsUtil.runArj("e", out.resolve("TRANSFER001.ARJ").toString(), unpacked + "/").getExitCode()).isZero();
        assertThat(unpacked.resolve("VBK00120003_123456.ARJ")).hasContent("x");
        Path header = Files.list(unpacked).filter(p -> p.getFileName().toString().endsWith(".xml")).findFirst().orElseThrow();
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(header.toFile()).getDocumentElement();
        Element info = (Element) root.getElementsByTagName("Сведения").item(0);
        assertThat(info.getAttribute("Код")).isEqualTo("ПС и ВБК");
        // The sender number drops leading zeros: 0012 and 0003 become 12/3.
        assertThat(((Element) root.getElementsByTagName("Отправитель").item(0)).getAttribute("РегНомер")).isEqualTo("12/3");
        assertThat(((Element) root.getElementsByTagName("Данные").item(0)).getAttribute("ОтчетнаяДата")).isEqualTo("2024-01-31");
        assertThat(((Element) root.getElementsByTagName("Файл").item(0)).getAttribute("Имя")).isEqualTo("VBK00120003_123456.ARJ");
        assertThat(((Element) root.getElementsByTagName("Отчет").item(0)).getAttribute("Имя")).isEqualTo("form.kfb");
        // Reading the header as ISO-8859-1 maps every byte to a char, so the ASCII encoding
        // declaration can be found whatever encoding the body uses.
        assertThat(new String(Files.readAllBytes(header), StandardCharsets.ISO_8859_1)).contains("windows-1251");
    }

    @Test
    void filesArePutUpForSendingAndResentOnlyWhenTheJournalSaysSo() throws Exception {
        // Archive names for the same bank and report date that differ only in sequence number.
        // sent has a SENT journal row, failed has an ERROR row, and 003 already lies in the base
        // folder.
        String sent = "PSEI_0012_0003_20240131_001.ARJ";
        String failed = "PSEI_0012_0003_20240131_002.ARJ";
        ProcessingJournal failedRow = new ProcessingJournal();
        failedRow.setFileName(failed);
        failedRow.setStatusId(ProcessStatus.ERROR.getId());
        ProcessingJournal sentRow = new ProcessingJournal();
        sentRow.setFileName(sent);
        sentRow.setStatusId(ProcessStatus.SENT.getId());
        when(journal.findByFileNameAndIntId(failed, 100120003)).thenReturn(List.of(failedRow));
        when(journal.findByFileNameAndIntId(sent, 100120003)).thenReturn(List.of(sentRow));
        Files.createDirectories(dirBase);
        // A file already present blocks an upload of the same name and keeps its content.
        Files.writeString(dirBase.resolve("PSEI_0012_0003_20240131_003.ARJ"), "already there");

        // Four uploads with the flag false. sent and failed are written, while 003 and unknown.txt
        // are rejected. That gives two transferred, a false status and the rejects in upload
        // order.
        TransferFileInfo info = service.transferFilesForProcessing(STR_ID, new MultipartFile[] {
                file(sent, "1".getBytes()), file(failed, "2".getBytes()),
                file("PSEI_0012_0003_20240131_003.ARJ", "3".getBytes()), file("unknown.txt", "4".getBytes())}, false);

        assertThat(info.getStatus()).isFalse();
        assertThat(info.getTransferred()).isEqualTo(2);
        assertThat(info.getRejectedFiles()).extracting(ErrorFileInfo::getFileName)
                .containsExactly("PSEI_0012_0003_20240131_003.ARJ", "unknown.txt");
        assertThat(dirBase.resolve(failed)).hasContent("2");
        assertThat(dirBase.resolve("PSEI_0012_0003_20240131_003.ARJ")).hasContent("already there");
        // Only the row in ERROR is put up for resending with RESENDING_ERRCAT; with the flag
        // false, the SENT row is not touched.
        verify(journal).updateStatusByFileNameAndIntId(eq(failed), eq(100120003),
                eq(ProcessStatus.RESENDING_ERRCAT.getId()), any(), eq(ProcessStatus.RESENDING_ERRCAT.getDesc()));
        verify(journal, never()).updateStatusByFileNameAndIntId(eq(sent), anyInt(), anyString(), any(), anyString());

        // sent again from the shell: the journal row is put up for resending whatever its state
        Files.delete(dirBase.resolve(sent));
        // The copy written by the first call is removed just before this, since a name already in
        // the base folder would be rejected again.
        info = service.transferFilesForProcessing(STR_ID, new MultipartFile[] {file(sent, "1".getBytes())}, true);
        assertThat(info.getStatus()).isTrue();
        verify(journal).updateStatusByFileNameAndIntId(eq(sent), eq(100120003),
                eq(ProcessStatus.RESENDING.getId()), any(), eq(ProcessStatus.RESENDING.getDesc()));
    }
}
