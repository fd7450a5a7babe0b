/*
 * Drives StreamProcessService through its answer and request handlers on a Mockito spy, with the
 * repositories and profile parameters mocked and a JUnit temp dir as the temp folder. The spy's
 * shell calls (package info, packing and sending, download) are replaced with doReturn and
 * doThrow, so each package id takes a chosen path. The outgoing test lines up eight packages in
 * one list and checks the status each ends with in the package table, the journal and the outgoing
 * file table. The incoming test checks which received packages are taken up, and that a failed or
 * rejected download puts a package back to RECEIVED.
 */
package ru.ixravik.delta.foiv.processing.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.InOrder;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ixravik.delta.foiv.common.enums.FoivDir;
import ru.ixravik.delta.foiv.common.repo.FilesOutRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgInRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgOut;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgOutRepository;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.processing.enums.Direction;
import ru.ixravik.delta.foiv.processing.enums.FileXmlOutProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.ProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.TpkgInStatus;
import ru.ixravik.delta.foiv.processing.enums.TpkgOutStatus;
import ru.ixravik.delta.foiv.processing.exception.ProcessStopException;
import ru.ixravik.delta.foiv.processing.exception.SendErrorException;
import ru.ixravik.delta.foiv.processing.model.TpkgOutApiDto;
import ru.ixravik.delta.foiv.processing.model.TpkgOutFileApiDto;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.enums.ItvSubDir;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.CommKind;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;
import ru.ixravik.delta.foiv.profile.service.MultiProfileParService;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;
import ru.ixravik.delta.foiv.shellapi.service.NotifyService;

/**
 * Status changes of transport packages as a handler thread drives the stream service: pending
 * outgoing packages are sent, failed, expired or left open; received incoming packages are taken
 * into processing and given back when they cannot be downloaded. The shell calls are stubbed.
 */
class StreamProcessServicePackageTest {

    /**
     * The bank in string and integer form. Profile stubs are keyed on the string, while repository
     * stubs and package rows use the integer.
     */
    private static final String STR_ID = "0012/0003";
    private static final int INT_ID = 100120003;
    /**
     * One hour in milliseconds, the unit in which package ages are given.
     */
    private static final long HOUR = 3_600_000L;

    @TempDir
    Path dir;

    private MultiProfileParService profilePar;
    private ProcessingJournalRepository journal;
    private ProcessingTpkgOutRepository tpkgOut;
    private ProcessingTpkgInRepository tpkgIn;
    private FilesOutRepository filesOut;
    private StreamProcessService stream;

    @BeforeEach
    void setUp() throws Exception {
        ConfigService configService = mock(ConfigService.class);
        // The service's temp folder is a real directory under the JUnit temp dir, so the incoming
        // test can check what was written there.
        when(configService.getPathDir(FoivDir.TEMP)).thenReturn(Files.createDirectories(dir.resolve("temp")));
        profilePar = mock(MultiProfileParService.class);
        journal = mock(ProcessingJournalRepository.class);
        tpkgOut = mock(ProcessingTpkgOutRepository.class);
        tpkgIn = mock(ProcessingTpkgInRepository.class);
        filesOut = mock(FilesOutRepository.class);
        // A real utility service is used, with only its notify service mocked.
        UtilityProcessService utility = new UtilityProcessService();
        ReflectionTestUtils.setField(utility, "notifyService", mock(NotifyService.class));

        StreamProcessService real = new StreamProcessService();
        ReflectionTestUtils.setField(real, "configService", configService);
        ReflectionTestUtils.setField(real, "loggerService", mock(LoggerService.class));
        ReflectionTestUtils.setField(real, "profileParService", profilePar);
        ReflectionTestUtils.setField(real, "processingJournalRepository", journal);
        ReflectionTestUtils.setField(real, "processingTpkgOutRepository", tpkgOut);
        ReflectionTestUtils.setField(real, "processingTpkgInRepository", tpkgIn);
        ReflectionTestUtils.setField(real, "processingAsyncOrderRepository",
                mock(ru.ixravik.delta.foiv.common.repo.ProcessingAsyncOrderRepository.class));
        ReflectionTestUtils.setField(real, "filesOutRepository", filesOut);
        ReflectionTestUtils.setField(real, "utilityProcessService", utility);
        ReflectionTestUtils.setField(real, "userAccessService", mock(UserAccessService.class));
        // With a resending interval of 48, the package 100 hours old is expected to expire, while
        // one aged an hour is still sent again.
        ReflectionTestUtils.setField(real, "tpkgResendingInterval", 48);
        ReflectionTestUtils.setField(real, "batchSendingInterval", 5);
        // A spy rather than the plain object, so single methods that would reach the shell can be
        // stubbed while the handler logic runs for real. Stubs on it must use doReturn or doThrow,
        // since when(...) would call the real method first.
        stream = spy(real);
    }

    /**
     * Builds an outgoing package for stream mz and the test bank, created ageMillis before now,
     * with the given status's id and a null last field.
     */
    private static ProcessingTpkgOut pkg(int id, TpkgOutStatus status, long ageMillis) {
        return new ProcessingTpkgOut(id, "mz", INT_ID, new Date(System.currentTimeMillis() - ageMillis), status.getId(), null);
    }

    /**
     * Makes the spy report, for this package id, an archive pkg<id>.zip holding one file,
     * file<id>.xml, with the given shell state id. The journal and file-table checks below match
     * on these names.
     */
    private void shellReports(int id, int stateId) throws Exception {
        doReturn(TpkgOutApiDto.builder().fileName("pkg" + id + ".zip").stateId(stateId)
                .tpkgOutFileApiDtoList(List.of(TpkgOutFileApiDto.builder().fileName("file" + id + ".xml").build()))
                .build()).when(stream).getPackageInfo(id);
    }

    @Test
    void pendingOutgoingPackagesAreSentFailedExpiredOrLeftOpen() throws Exception {
        when(profilePar.getItvAfSubDir(STR_ID, FoivItv.ITV_MZ, ItvDir.DIR_OUT, ItvSubDir.DIR_BASE))
                .thenReturn(Files.createDirectories(dir.resolve("base")).toString());
        when(profilePar.getItvKindPar(STR_ID, FoivItv.ITV_MZ, ItvPar.KIND)).thenReturn(CommKind.CAB);
        // List order is significant. The expectations on 7 and 8 hold only if the handler walks
        // the packages in sequence and goes no further than the first package the shell still
        // reports open.
        when(tpkgOut.getTpkgIdList(eq("mz"), any(), eq(INT_ID))).thenReturn(List.of(
                pkg(1, TpkgOutStatus.CREATED, HOUR),       // the shell has sent it already
                pkg(2, TpkgOutStatus.FORMED, HOUR),        // sending fails
                pkg(3, TpkgOutStatus.SEND_ERROR, 100 * HOUR), // too old to send again
                pkg(4, TpkgOutStatus.FORMED, HOUR),        // the shell does not know it
                pkg(5, TpkgOutStatus.SEND_ERROR, HOUR),    // sent again
                pkg(6, TpkgOutStatus.FORMED, HOUR),        // the handler is stopped meanwhile
                pkg(7, TpkgOutStatus.CREATED, HOUR),       // still collecting files
                pkg(8, TpkgOutStatus.FORMED, HOUR)));      // not reached behind the open one
        // Package 1 gets a shell state id different from every other package. That alone is
        // expected to take a CREATED package to SENT without packing it again, while package 7,
        // also CREATED, stays open.
        shellReports(1, 3);
        shellReports(2, 1);
        shellReports(3, 1);
        // An exception from the lookup is expected to end package 4 in ERROR in the package table.
        doThrow(new RuntimeException("404")).when(stream).getPackageInfo(4);
        shellReports(5, 1);
        shellReports(6, 1);
        shellReports(7, 1);
        // Three sending outcomes. A SendErrorException (package 2) leaves the package in
        // SEND_ERROR and its journal rows in ERROR. A normal return (package 5) gives SENT. A
        // ProcessStopException (package 6) gives UNKNOWN and leaves its journal rows alone.
        doThrow(new SendErrorException("нет связи")).when(stream).packTpkgOutAndSend(eq(2), any(), any(), any(), any(), anyBoolean(), any(), any());
        doReturn("ok").when(stream).packTpkgOutAndSend(eq(5), any(), any(), any(), any(), anyBoolean(), any(), any());
        doThrow(new ProcessStopException("стоп")).when(stream).packTpkgOutAndSend(eq(6), any(), any(), any(), any(), anyBoolean(), any(), any());
        // Gives the handler a latest SENT date for outgoing traffic in the journal to measure
        // from.
        when(journal.getMaxStatusDateByDirectionIdAndStatusId("mz", INT_ID, Direction.OUT.getId(), ProcessStatus.SENT.getId()))
                .thenReturn(new Date());
        // Starts at -1, so the final check proves that the last callback was invoked with a
        // non-negative value.
        AtomicLong noPacket = new AtomicLong(-1);

        // The first argument always answers true. The remaining callbacks ignore their input,
        // except the last, which stores its value in noPacket.
        stream.answerHandler(FoivItv.ITV_MZ, STR_ID, () -> true, e -> { }, t -> { }, (a, b) -> { }, s -> { }, noPacket::set);

        verify(tpkgOut).updateTpkgStatus(1, TpkgOutStatus.SENT.getId());
        verify(tpkgOut).updateTpkgStatus(2, TpkgOutStatus.SEND_ERROR.getId());
        verify(tpkgOut).updateTpkgStatus(3, TpkgOutStatus.ERROR.getId());
        verify(tpkgOut).updateTpkgStatus(4, TpkgOutStatus.ERROR.getId());
        verify(tpkgOut).updateTpkgStatus(5, TpkgOutStatus.SENT.getId());
        verify(tpkgOut).updateTpkgStatus(6, TpkgOutStatus.UNKNOWN.getId());
        // Open and unreached packages get no status write at all, not even one repeating the
        // current status.
        verify(tpkgOut, never()).updateTpkgStatus(eq(7), anyInt());
        verify(tpkgOut, never()).updateTpkgStatus(eq(8), anyInt());
        // only a package that failed to send is sent again as such
        verify(stream).packTpkgOutAndSend(eq(2), any(), any(), any(), any(), eq(false), eq(CommKind.CAB), any());
        verify(stream).packTpkgOutAndSend(eq(5), any(), any(), any(), any(), eq(true), eq(CommKind.CAB), any());
        verify(stream, never()).packTpkgOutAndSend(eq(7), any(), any(), any(), any(), anyBoolean(), any(), any());

        // the journal follows: sent packages SENT, failed and expired ones ERROR, a stopped one untouched
        verify(journal).updateStatusByTpkgNameAndIntId(eq(INT_ID), eq(ProcessStatus.SENT.getId()), any(), any(), eq("pkg1.zip"));
        verify(journal).updateStatusByTpkgNameAndIntId(eq(INT_ID), eq(ProcessStatus.SENT.getId()), any(), any(), eq("pkg5.zip"));
        verify(journal).updateStatusByTpkgNameAndIntId(eq(INT_ID), eq(ProcessStatus.ERROR.getId()), any(), any(), eq("pkg2.zip"));
        verify(journal).updateStatusByTpkgNameAndIntId(eq(INT_ID), eq(ProcessStatus.ERROR.getId()), any(), any(), eq("pkg3.zip"));
        // The stopped package's archive name must not appear in any journal status update.
        verify(journal, never()).updateStatusByTpkgNameAndIntId(anyInt(), anyString(), any(), any(), eq("pkg6.zip"));
        verify(filesOut).updateStatusByPkgName(eq("file1.xml"), eq(FileXmlOutProcessStatus.SENT.getId()), any());
        verify(filesOut).updateStatusByPkgName(eq("file5.xml"), eq(FileXmlOutProcessStatus.SENT.getId()), any());
        // no new data files: only the idle time is counted
        assertThat(noPacket.get()).isGreaterThanOrEqualTo(0);
    }

    @Test
    void receivedIncomingPackagesAreGivenBackWhenTheyCannotBeDownloaded() throws Exception {
        // Bank parameters and the DIR communication kind that the request handler gets for the
        // test bank.
        when(profilePar.getBankIntPar(STR_ID, BankPar.REGNOM)).thenReturn(12);
        when(profilePar.getBankIntPar(STR_ID, BankPar.DEPNOM)).thenReturn(3);
        when(profilePar.getBankSysSystemTuPar(STR_ID, BankSysPar.SYSTU)).thenReturn(SystemTu.PSD);
        when(profilePar.getItvKindPar(STR_ID, FoivItv.ITV_MZ, ItvPar.KIND)).thenReturn(CommKind.DIR);
        // A mutable list, since List.of would throw on any change the handler makes to the list it
        // receives.
        when(tpkgIn.getTpkgIdList("mz", TpkgInStatus.RECEIVED.getId(), INT_ID)).thenReturn(new ArrayList<>(List.of(11, 12, 13)));
        // Package 11 belongs to another stream and is expected to be skipped, with no status
        // change and no download.
        when(tpkgIn.getItvIdByTpkgId(11)).thenReturn("ns");
        when(tpkgIn.getItvIdByTpkgId(12)).thenReturn("mz");
        when(tpkgIn.getItvIdByTpkgId(13)).thenReturn("mz");
        // Package 12 fails to download with an exception.
        doThrow(new RuntimeException("404")).when(stream).downloadTA(12);
        HttpHeaders headers = new HttpHeaders();
        // Package 13 downloads a one-byte body whose Content-Disposition file name contains a
        // parent-directory segment. It is expected back in RECEIVED like package 12, with no file
        // of that name created in the temp folder.
        headers.setContentDisposition(ContentDisposition.attachment().filename("../outside.zip").build());
        ResponseEntity<Resource> outside = new ResponseEntity<>(new ByteArrayResource(new byte[] {1}), headers, HttpStatus.OK);
        doReturn(outside).when(stream).downloadTA(13);

        stream.requestHandler(FoivItv.ITV_MZ, STR_ID, () -> true, e -> { }, t -> { }, (a, b) -> { }, s -> { }, t -> { });

        verify(tpkgIn, never()).updateTpkgStatus(eq(11), anyInt());
        verify(stream, never()).downloadTA(11);
        for (int id : new int[] {12, 13}) {
            // A fresh InOrder for each id checks PROCESSED then RECEIVED for that package only;
            // the order between packages 12 and 13 is not checked.
            InOrder order = inOrder(tpkgIn);
            order.verify(tpkgIn).updateTpkgStatus(id, TpkgInStatus.PROCESSED.getId());
            order.verify(tpkgIn).updateTpkgStatus(id, TpkgInStatus.RECEIVED.getId());
        }
        assertThat(dir.resolve("temp/outside.zip")).doesNotExist();
        // Neither of the given-back packages leaves a journal row.
        verify(journal, never()).save(any());
    }
}
