/*
 * Exercises MultiProfileServiceImpl with real files in a temporary user directory. ConfigService
 * maps the main and reserve multi-profile files, the old single profile and the backup suffix into
 * that directory. newService builds the service with mocked shell, profile and logging services
 * and runs init, which loads from disk. Calling it again therefore acts as a restart that reads
 * what an earlier instance wrote. Bank profiles are produced by text substitution in a template
 * resource and wrapped in a multi-profile root when a file must be pre-written.
 */
package ru.ixravik.delta.foiv.profile.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

import ru.ixravik.delta.foiv.common.dto.SignKeyData;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.DataService;
import ru.ixravik.delta.foiv.common.service.ErrorService;
import ru.ixravik.delta.foiv.common.service.ProcessConfigService;
import ru.ixravik.delta.foiv.common.storage.Storage;
import ru.ixravik.delta.foiv.common.storage.StorageItem;
import ru.ixravik.delta.foiv.profile.dto.BankIds;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileWarnException;
import ru.ixravik.delta.foiv.profile.model.Profile;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;
import ru.ixravik.delta.foiv.profile.service.ProfileService;
import ru.ixravik.delta.foiv.profile.utility.ProfileUtil;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;
import ru.ixravik.delta.foiv.shellapi.service.ShellService;

/**
 * Multi-profile rules as the profile controllers and the start-up drive them: banks added, renamed,
 * deleted and deferred, the file written and exported, imported into the reserve and loaded back,
 * the old single profile taken over with its ITVs enabled, and the load-time blocking and locking.
 */
class MultiProfileServiceImplTest {

    @TempDir
    Path dir;

    private ConfigService configService;
    private ProcessConfigService processConfigService;
    private MultiProfileServiceImpl service;

    @BeforeEach
    void setUp() throws Exception {
        // The user directory is set before any service is built.
        Storage.setItem(StorageItem.ENV_USERDIR, dir.toString());
        configService = mock(ConfigService.class);
        // The boolean selects the reserve file (true) or the main one.
        when(configService.getMultiProfilePath(anyBoolean()))
                .thenAnswer(a -> dir.resolve((boolean) a.getArgument(0) ? "mprofile.xml.reserve" : "mprofile.xml"));
        when(configService.getProfilePath()).thenReturn(dir.resolve("profile.xml"));
        // After each save of the main file a copy with .bak appears, as checked below.
        when(configService.getBackupSuffix()).thenReturn(".bak");
        processConfigService = mock(ProcessConfigService.class);
        service = newService();
    }

    private MultiProfileServiceImpl newService() throws IOException {
        ShellService shellService = mock(ShellService.class);
        // The single key "key1" matches the sign-tu and sign-foiv values written by profileXml.
        when(shellService.getSignKeys()).thenReturn(Set.of("key1"));
        when(shellService.getSignKeyDesc()).thenReturn(List.of(new SignKeyData("key1", new String[0])));
        ProfileService profileService = mock(ProfileService.class);
        // thenAnswer opens a new stream on each call; a single returned stream would already be
        // read through after the first use.
        when(profileService.getProfileTemplate()).thenAnswer(a -> getClass().getResourceAsStream("/xml/profile-foiv-def.xml"));
        MultiProfileServiceImpl svc = new MultiProfileServiceImpl(configService, shellService, processConfigService,
                profileService, mock(LoggerService.class), mock(DataService.class), mock(ErrorService.class));
        // init loads files, so tests that pre-write files must call newService afterwards.
        svc.init();
        return svc;
    }

    /** One bank's profile in the template's form; itvMz, when given, uses ITV mz with that incoming folder. */
    private static String profileXml(int regnom, int depnom, String systemTu, String itvMz) throws IOException {
        String xml;
        try (InputStream is = MultiProfileServiceImplTest.class.getResourceAsStream("/xml/profile-foiv-def-m.xml")) {
            xml = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The declaration is stripped so profiles can be concatenated inside multiXml. For regnom
        // 12 and depnom 3 this gives bik 044525012, inn 7700000012 (%02d of 12 % 100) and fname
        // "Банк 12/3". The system-tu value is replaced only where the template holds PSD.
        xml = xml.replaceFirst("<\\?xml[^>]*>", "")
                .replace("<regnom></regnom>", "<regnom>" + regnom + "</regnom>")
                .replace("<depnom></depnom>", "<depnom>" + depnom + "</depnom>")
                .replace("<bik></bik>", "<bik>0445250" + regnom + "</bik>")
                .replace("<inn></inn>", "<inn>77000000" + String.format("%02d", regnom % 100) + "</inn>")
                .replace("<sign-tu></sign-tu>", "<sign-tu>key1</sign-tu>")
                .replace("<sign-foiv></sign-foiv>", "<sign-foiv>key1</sign-foiv>")
                .replace("<fname></fname>", "<fname>Банк " + regnom + "/" + depnom + "</fname>")
                .replace("<system-tu>PSD</system-tu>", "<system-tu>" + systemTu + "</system-tu>");
        if (itvMz != null) {
            // (?s) lets . cross lines, and the lazy groups reach only the first used and
            // path-af-in after <itv-mz>, switching ITV mz on with the given incoming folder.
            xml = xml.replaceFirst("(?s)<itv-mz>(.*?)<used>false</used>(.*?)<path-af-in></path-af-in>",
                    "<itv-mz>$1<used>true</used>$2<path-af-in>" + itvMz + "</path-af-in>");
        }
        return xml;
    }

    private static Profile profile(int regnom, int depnom) throws Exception {
        // Uses PSD with ITV mz left as in the template.
        return ProfileUtil.xmlToProfile(stream(profileXml(regnom, depnom, "PSD", null)), true);
    }

    private static InputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wraps several profiles in the multi-profile root with version 1.0.
     */
    private static String multiXml(String... profiles) {
        return "<delta-foiv-profiles version=\"1.0\" date=\"\"><delta-foiv-profile-list>"
                + String.join("", profiles) + "</delta-foiv-profile-list></delta-foiv-profiles>";
    }

    @Test
    void profileXmlRoundTripKeepsEveryGroup() throws Exception {
        // An EIS bank with ITV mz on and its incoming folder set to mz-in.
        Profile source = ProfileUtil.xmlToProfile(stream(profileXml(12, 3, "EIS", dir.resolve("mz-in").toString())), true);
        String xml;
        try (InputStream tmpl = getClass().getResourceAsStream("/xml/profile-foiv-def.xml")) {
            // Written through the full template, then parsed again to compare values.
            xml = ProfileUtil.profileToXml(source, tmpl);
        }
        Profile back = ProfileUtil.xmlToProfile(stream(xml), true);

        assertThat(ProfileUtil.getBankIntPar(back, BankPar.REGNOM)).isEqualTo(12);
        assertThat(ProfileUtil.getBankStringPar(back, BankPar.FNAME)).isEqualTo("Банк 12/3");
        assertThat(ProfileUtil.getBankSysSysTu(back)).isEqualTo(SystemTu.EIS);
        assertThat(ProfileUtil.isItvUsed(back, FoivItv.ITV_MZ)).isTrue();
        assertThat(ProfileUtil.isItvUsed(back, FoivItv.ITV_NS)).isFalse();
        assertThat(ProfileUtil.getItvStringPathPar(back, FoivItv.ITV_MZ, ItvPar.PATHAFIN))
                .isEqualTo(ProfileUtil.getItvStringPathPar(source, FoivItv.ITV_MZ, ItvPar.PATHAFIN))
                .isEqualTo(dir.resolve("mz-in").toString());
        // an unset folder takes the bank's own default, so two banks never share one by default
        assertThat(ProfileUtil.getItvStringPathPar(back, FoivItv.ITV_MZ, ItvPar.PATHAFOUT)).endsWith("-0012-0003");
        // Malformed XML surfaces as ProfileException.
        assertThatThrownBy(() -> ProfileUtil.xmlToProfile(stream("<bank>"), true))
                .isInstanceOf(ru.ixravik.delta.foiv.profile.exception.ProfileException.class);
    }

    @Test
    void banksAreAddedRenamedDeletedAndExportedThenImportedIntoTheReserve() throws Exception {
        // A null old id adds a bank, the third argument is the blocked flag, as the tuples below
        // confirm, and the last false targets the main profile.
        service.updateProfile(profile(12, 3), null, true, false);
        BankIds ids = service.updateProfile(profile(45, 0), null, false, false);
        assertThat(ids.getStrId()).isEqualTo("0045/0000");
        // Adding an existing id again gives a warning exception.
        assertThatThrownBy(() -> service.updateProfile(profile(12, 3), null, true, false))
                .isInstanceOf(MultiProfileWarnException.class);

        // rename 0012/0003 to 0012/0004, keeping it blocked
        service.updateProfile(profile(12, 4), "0012/0003", true, false);
        // The old id disappears after the rename.
        assertThat(service.isProfileWithStrId("0012/0003", false)).isFalse();
        assertThat(service.getBankIds(false)).extracting(BankIds::getStrId, BankIds::isBlocked)
                .containsExactly(tuple("0012/0004", true),
                        tuple("0045/0000", false));
        // Saving writes the main file and its backup copy.
        assertThat(dir.resolve("mprofile.xml")).exists();
        assertThat(dir.resolve("mprofile.xml.bak")).exists();

        // The main profile exported as XML and imported into the reserve keeps ids, blocked flags
        // and names, and the reserve file equals the exported text exactly.
        String exported = service.getMultiProfileXml(false);
        service.importProfile("export.xml", stream(exported), true);
        assertThat(service.getBankIds(true)).extracting(BankIds::getStrId, BankIds::isBlocked, BankIds::getName)
                .containsExactlyElementsOf(service.getBankIds(false).stream()
                        .map(b -> tuple(b.getStrId(), b.isBlocked(), b.getName())).toList());
        assertThat(Files.readString(dir.resolve("mprofile.xml.reserve"))).isEqualTo(exported);

        // a new start reads the written file back
        MultiProfileServiceImpl restarted = newService();
        // The blocked flag and the key order survive the reload.
        assertThat(restarted.getBankIds(false)).extracting(BankIds::getStrId, BankIds::isBlocked)
                .containsExactly(tuple("0012/0004", true),
                        tuple("0045/0000", false));
        // The BIK was written from regnom 45 as 044525045.
        assertThat(restarted.getProfileByStrId("0045/0000", false).getBank().getBik().getValue()).isEqualTo("044525045");

        BankIds deleted = restarted.deleteProfile("0012/0004", false);
        // The numeric id of 0012/0004 is 100120004.
        assertThat(deleted.getIntId()).isEqualTo(100120004);
        // A fresh instance shows the deletion was saved.
        assertThat(newService().getBankIds(false)).extracting(BankIds::getStrId).containsExactly("0045/0000");
        // Deleting the same id again gives a warning exception.
        assertThatThrownBy(() -> restarted.deleteProfile("0012/0004", false)).isInstanceOf(MultiProfileWarnException.class);
    }

    @Test
    void aDeferredBankKeepsItsSnapshotUntilCleaned() throws Exception {
        service.updateProfile(profile(12, 3), null, true, false);
        // The deferred snapshot outlives the deletion and is returned as the same instance, now
        // reported unblocked. Saving it a second time is refused.
        service.saveDeferredProfile("0012/0003");
        Profile snapshot = service.getProfileDataByStrId("0012/0003", false);

        service.deleteProfile("0012/0003", false);
        assertThat(service.isProfileWithStrId("0012/0003", false)).isTrue();
        assertThat(service.getProfileDataByStrId("0012/0003", false)).isSameAs(snapshot);
        assertThat(service.getBankIdByStrId("0012/0003", false).isBlocked()).isFalse();
        assertThatThrownBy(() -> service.saveDeferredProfile("0012/0003")).isInstanceOf(MultiProfileWarnException.class);

        // Cleaning removes the snapshot, and lookups then throw.
        service.cleanDeferredProfile("0012/0003");
        assertThat(service.isProfileWithStrId("0012/0003", false)).isFalse();
        assertThatThrownBy(() -> service.getProfileDataByStrId("0012/0003", false)).isInstanceOf(MultiProfileException.class);
    }

    @Test
    void theOldSingleProfileIsTakenOverWithTheItvsOfItsSystem() throws Exception {
        // With only the old profile.xml on disk, the bank is taken over unblocked.
        Files.writeString(dir.resolve("profile.xml"), profileXml(12, 3, "PSD", null));
        MultiProfileServiceImpl svc = newService();

        assertThat(svc.getBankIds(false)).extracting(BankIds::getStrId, BankIds::isBlocked)
                .containsExactly(tuple("0012/0003", false));
        @SuppressWarnings("unchecked")
        ArgumentCaptor<Collection<String>> itvs = ArgumentCaptor.forClass(Collection.class);
        // The ITVs enabled for the PSD system include mz and ns but not p2, under numeric id
        // 100120003.
        verify(processConfigService).enableItvList(eq(100120003), itvs.capture());
        assertThat(itvs.getValue()).contains("mz", "ns").doesNotContain("p2");
        // nothing is written back until the profile is changed
        assertThat(dir.resolve("mprofile.xml")).doesNotExist();
    }

    @Test
    void loadingBlocksBanksWithoutSystemAndLocksSharedFolders() throws Exception {
        String shared = dir.resolve("shared-in").toString();
        // Two banks share one mz incoming folder, and the third has its system-tu tag removed.
        Files.writeString(dir.resolve("mprofile.xml"), multiXml(
                profileXml(12, 3, "PSD", shared),
                profileXml(45, 0, "PSD", shared),
                profileXml(77, 1, "", null).replace("<system-tu></system-tu>", "")));
        MultiProfileServiceImpl svc = newService();

        // A TreeMap makes the order of the entries below fixed.
        Map<String, Boolean> blocked = new java.util.TreeMap<>();
        svc.getBankIds(false).forEach(b -> blocked.put(b.getStrId(), b.isBlocked()));
        // Only the bank without a system is blocked at load.
        assertThat(blocked).containsExactly(Map.entry("0012/0003", false), Map.entry("0045/0000", false),
                Map.entry("0077/0001", true));
        // Both banks sharing the incoming folder get LOCKIN, while LOCKOUT stays false, since only
        // the incoming folder is shared.
        for (String strId : new String[] {"0012/0003", "0045/0000"}) {
            Profile p = svc.getProfileByStrId(strId, false);
            assertThat(ProfileUtil.getItvBooleanPar(p, FoivItv.ITV_MZ, ItvPar.LOCKIN)).as(strId).isTrue();
            assertThat(ProfileUtil.getItvBooleanPar(p, FoivItv.ITV_MZ, ItvPar.LOCKOUT)).as(strId).isFalse();
        }
        // The system parameter stays null when the tag is absent.
        assertThat(svc.getProfileByStrId("0077/0001", false).getBankSys().getSystemTuPar(BankSysPar.SYSTU)).isNull();
        // The ITV list is enabled only when the old single profile is taken over, not when a
        // multi-profile file is loaded.
        verify(processConfigService, never()).enableItvList(anyInt(), any());
    }

    @Test
    void anUnreadableFileLeavesAnEmptyProfile() throws Exception {
        // A root without a profile list leaves an empty profile, and init does not throw.
        Files.writeString(dir.resolve("mprofile.xml"), "<delta-foiv-profiles version=\"9.9\"/>");
        MultiProfileServiceImpl svc = newService();
        assertThat(svc.getBankIds(false)).isEmpty();
        assertThatThrownBy(() -> svc.getProfileByStrId("0012/0003", false)).isInstanceOf(MultiProfileException.class);
    }
}
