/*
 * Tests the per-bank ITV switches of ProcessConfigServiceImpl over a mocked
 * ProcessingFoivRepository whose answers read and write the in-memory table. Each row carries a
 * flags string in which E marks the ITV as enabled, while other letters such as X are kept as
 * found. The row and flags helpers seed and read that table directly, so each assertion sees
 * exactly what the service saved or deleted.
 */
package ru.ixravik.delta.foiv.process.base.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ixravik.delta.foiv.common.repo.ProcessingFoivRepository;
import ru.ixravik.delta.foiv.common.repo.entity.ProcessingItv;
import ru.ixravik.delta.foiv.common.repo.entity.ProcessingItvPK;

/**
 * The per-bank ITV switches behind /foiv/profile/v2/bank/enableditvs, enableitvs, disableitvs and
 * enableditvsetid, over a repository that keeps its rows in a map.
 */
class ProcessConfigServiceImplTest {

    /** Rows by "intId/itvId", as the PROCESSING_ITV table would hold them. */
    private final Map<String, ProcessingItv> table = new TreeMap<>();
    private ProcessConfigServiceImpl service;

    /**
     * One key shape for seeding, lookups and saves, so a saved row overwrites the seeded row for
     * the same bank and ITV.
     */
    private static String key(int intId, String itvId) {
        return intId + "/" + itvId;
    }

    @BeforeEach
    @SuppressWarnings("unchecked")
    void setUp() {
        // Each stub answers from table at call time, so the service sees every change made earlier
        // in the same test.
        ProcessingFoivRepository repo = mock(ProcessingFoivRepository.class);
        // The (int) cast unboxes the argument, so == compares values rather than Integer
        // references.
        when(repo.listByIntId(anyInt())).thenAnswer(a -> table.values().stream()
                .filter(p -> p.getIntId() == (int) a.getArgument(0)).collect(Collectors.toList()));
        when(repo.findById(any())).thenAnswer(a -> {
            ProcessingItvPK pk = a.getArgument(0);
            return Optional.ofNullable(table.get(key(pk.getIntId(), pk.getItvId())));
        });
        when(repo.save(any())).thenAnswer(a -> {
            ProcessingItv p = a.getArgument(0);
            table.put(key(p.getIntId(), p.getItvId()), p);
            return p;
        });
        when(repo.saveAll(any())).thenAnswer(a -> {
            ((Iterable<ProcessingItv>) a.getArgument(0)).forEach(p -> table.put(key(p.getIntId(), p.getItvId()), p));
            return a.getArgument(0);
        });
        // deleteAll returns void, so it is stubbed with doAnswer instead of when; only the
        // Iterable overload is covered.
        doAnswer(a -> {
            ((Iterable<ProcessingItv>) a.getArgument(0)).forEach(p -> table.remove(key(p.getIntId(), p.getItvId())));
            return null;
        }).when(repo).deleteAll(any(Iterable.class));
        service = new ProcessConfigServiceImpl(repo);
    }

    private void row(int intId, String itvId, String flags) {
        table.put(key(intId, itvId), new ProcessingItv(intId, itvId, flags));
    }

    /**
     * String.valueOf turns null flags into the text null, and TreeMap orders entries by ITV id for
     * containsExactly.
     */
    private Map<String, String> flags(int intId) {
        Map<String, String> res = new TreeMap<>();
        table.values().stream().filter(p -> p.getIntId() == intId)
                .forEach(p -> res.put(p.getItvId(), String.valueOf(p.getFlags())));
        return res;
    }

    @Test
    void settingTheEnabledSetTogglesOnlyTheEnableFlag() {
        // mz starts with null flags, ns with XE and tz with E.
        row(100120003, "mz", null);
        row(100120003, "ns", "XE");
        row(100120003, "tz", "E");

        // The duplicate mz counts once, zz is neither returned nor stored, and sz gets a new row.
        Collection<String> res = service.updateEnabledItvId(100120003, List.of("mz", "sz", "zz", "mz"));

        assertThat(res).containsExactlyInAnyOrder("mz", "sz");
        // Worked result: mz null to E, ns XE to X with X kept, sz new with E, tz E to an empty
        // string since it is not listed.
        assertThat(flags(100120003)).containsExactly(
                Map.entry("mz", "E"), Map.entry("ns", "X"), Map.entry("sz", "E"), Map.entry("tz", ""));
        assertThat(service.getEnabledItvId(100120003)).containsExactlyInAnyOrder("mz", "sz");
    }

    @Test
    void enablingAndDisablingAnswerTheWholeEnabledSet() {
        row(100120003, "tz", "XE");
        row(100450000, "mz", "E");

        // Both calls return the bank's whole enabled set after the change; bad is ignored, and
        // disabling ns, which has no row, creates none.
        assertThat(service.enableItvList(100120003, Set.of("mz", "bad"))).containsExactlyInAnyOrder("mz", "tz");
        assertThat(service.disableItvList(100120003, Set.of("tz", "ns"))).containsExactly("mz");
        assertThat(flags(100120003)).containsExactly(Map.entry("mz", "E"), Map.entry("tz", "X"));
        // enabling again keeps the other flags and adds E once
        service.enableItvList(100120003, Set.of("tz"));
        service.enableItvList(100120003, Set.of("tz"));
        assertThat(flags(100120003)).containsEntry("tz", "XE");
        // The other bank's mz row stays untouched throughout.
        assertThat(service.getEnabledItvId(100450000)).containsExactly("mz");
    }

    @Test
    void aRenamedBankTakesItsRowsAlong() {
        row(100120003, "mz", "E");
        row(100120003, "ns", "");
        row(100120004, "tz", "E");

        // The two-int overload moves every source row to the target, replacing the target's own tz
        // row, and returns the target's enabled set.
        assertThat(service.updateEnabledItvId(100120003, 100120004)).containsExactly("mz");
        assertThat(flags(100120003)).isEmpty();
        assertThat(flags(100120004)).containsExactly(Map.entry("mz", "E"), Map.entry("ns", ""));

        // a bank without rows leaves the target as it is
        assertThat(service.updateEnabledItvId(100990001, 100120004)).containsExactly("mz");
        // deleteEnabledItvId drops every row of the bank, which here leaves the table empty.
        service.deleteEnabledItvId(100120004);
        assertThat(table).isEmpty();
    }
}
