/*
 * Tests the statistics service with mocked journal, user and access repositories and a real
 * UtilityProcessService, all wired in by reflection. The operator test stubs the current user, the
 * login lookup and the per-bank access records. It then checks that rows come only from the
 * per-bank journal query, and that single-user mode falls back to the plain query with the
 * requested stream id. The open API test stubs journal counts per direction id and checks the
 * nested input and output maps.
 */
package ru.ixravik.delta.foiv.processing.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ixravik.delta.foiv.common.dto.IStatisticsInfo;
import ru.ixravik.delta.foiv.common.dto.UserInfo;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.repo.UserAccessInfo;
import ru.ixravik.delta.foiv.common.repo.UserAccessInfoRepository;
import ru.ixravik.delta.foiv.common.repo.Users;
import ru.ixravik.delta.foiv.common.repo.UsersRepository;
import ru.ixravik.delta.foiv.common.service.UserService;
import ru.ixravik.delta.foiv.processing.model.StatisticsInfo;

/**
 * Statistics of StatisticProcessController and OpenAPIStatisticController: the operator's view
 * limited to his access records, and the open API counts by direction.
 */
class StatisticProcessServiceTest {

    /**
     * Stands in for the journal's statistics projection. The interface is read through bean-style
     * getters, which a record does not generate, so each one is written out by hand.
     */
    record Row(String itvId, Integer branchId, Long totalCount, Long processedCount, Long totalCountIn,
               Long processedCountIn, Long totalCountOut, Long processedCountOut) implements IStatisticsInfo {
        public String getItvId() { return itvId; }
        public Integer getBranchId() { return branchId; }
        public Long getTotalCount() { return totalCount; }
        public Long getProcessedCount() { return processedCount; }
        public Long getTotalCountIn() { return totalCountIn; }
        public Long getProcessedCountIn() { return processedCountIn; }
        public Long getTotalCountOut() { return totalCountOut; }
        public Long getProcessedCountOut() { return processedCountOut; }
    }

    /**
     * Epoch start and the time of construction. The stubs and verifications below match these same
     * instances by equality, so the service must pass them through unchanged.
     */
    private final Date begin = new Date(0);
    private final Date end = new Date();
    private ProcessingJournalRepository journal;
    private UserService userService;
    private UsersRepository users;
    private UserAccessInfoRepository access;
    private StatisticProcessService service;

    @BeforeEach
    void setUp() {
        journal = mock(ProcessingJournalRepository.class);
        userService = mock(UserService.class);
        users = mock(UsersRepository.class);
        access = mock(UserAccessInfoRepository.class);
        service = new StatisticProcessService();
        // Field names must match the service's private fields exactly, or setField throws. A real
        // UtilityProcessService is used, so the bank strings in the results come from the real
        // code.
        ReflectionTestUtils.setField(service, "processingJournalRepository", journal);
        ReflectionTestUtils.setField(service, "utilityProcessService", new UtilityProcessService());
        ReflectionTestUtils.setField(service, "userService", userService);
        ReflectionTestUtils.setField(service, "usersRepository", users);
        ReflectionTestUtils.setField(service, "userAccessInfoRepository", access);
    }

    /**
     * Makes the user service return a user with the fixed login that the users repository is
     * stubbed with, plus the given mode and the role's string value; calling it again replaces the
     * stub.
     */
    private void user(String mode, UserService.UserRole role) {
        UserInfo info = UserInfo.builder().name("ivanov").mode(mode).role(role.getRole()).build();
        when(userService.getUser()).thenReturn(info);
    }

    @Test
    void anOperatorSeesOnlyTheItvsGrantedPerBank() throws Exception {
        user("MULTIUSER", UserService.UserRole.OPERATOR);
        Users ivanov = new Users();
        ReflectionTestUtils.setField(ivanov, "userId", 5);
        when(users.findByUserLoginIgnoreCase("ivanov")).thenReturn(List.of(ivanov));
        // Two banks: the first grants mz and denies ns, the second grants tz. Each getStatistics2
        // stub matches only a list holding that bank's granted id. An unmatched call on a Mockito
        // mock returns an empty list, so any other query would drop rows from the result.
        when(access.findByUserId(5)).thenReturn(List.of(
                new UserAccessInfo(5, 100120003, "{\"mz\":true,\"ns\":false}"),
                new UserAccessInfo(5, 100450000, "{\"tz\":true}")));
        when(journal.getStatistics2(begin, end, List.of("mz"), 100120003))
                .thenReturn(List.of(new Row("mz", 100120003, 4L, 1L, 4L, 1L, 0L, 0L)));
        when(journal.getStatistics2(begin, end, List.of("tz"), 100450000))
                .thenReturn(List.of(new Row("tz", 100450000, 2L, 2L, 0L, 0L, 2L, 2L)));

        // The requested stream list holds only ns, which this operator is denied. The expected
        // result still holds mz and tz, so for a multi-user operator the granted ids, not this
        // list, decide the queries.
        List<StatisticsInfo> res = service.getProcessingStatisticsForPeriod(begin, end, List.of("ns"), null);

        // The wrong counts agree with total minus processed: mz 4 - 1 = 3, tz 2 - 2 = 0, and the
        // totals row, which has no bank string, sums them to 3. The bank strings follow from the
        // integer ids, e.g. 100120003 gives 0012/0003.
        assertThat(res).extracting(StatisticsInfo::getItvId, StatisticsInfo::getStrId, StatisticsInfo::getWrongCount)
                .containsExactly(tuple("mz", "0012/0003", 3L), tuple("tz", "0045/0000", 0L), tuple("Итого", null, 3L));
        // The plain per-stream query must not be used while the access records apply.
        verify(journal, never()).getStatistics(any(), any(), anyString());

        // in single-user mode an operator sees everything
        user("SINGLEUSER", UserService.UserRole.OPERATOR);
        service.getProcessingStatisticsForPeriod(begin, end, List.of("ns"), null);
        // Here the requested id reaches the plain query as a single string, not a list.
        verify(journal).getStatistics(begin, end, "ns");
    }

    @Test
    void openApiCountsAreSplitByDirection() {
        // Direction id 2 feeds the input map and id 1 the output map.
        when(journal.getTotalCount(begin, end, 2)).thenReturn(5);
        when(journal.getInvalidCount(begin, end, 2)).thenReturn(1);
        when(journal.getErrorCount(begin, end, 2)).thenReturn(2);
        // Output invalid and error counts are not stubbed, and an int-returning Mockito mock
        // answers 0, which is why they are expected as 0.
        when(journal.getTotalCount(begin, end, 1)).thenReturn(7);

        Map<String, Object> res = service.getOpenAPIStatisticsForPeriod(begin, end);

        // Map.of equality ignores entry order, so only the keys and values of each nested map are
        // compared.
        assertThat(res).containsEntry("code", 0)
                .containsEntry("input", Map.of("count", 5, "invalid_count", 1, "error_count", 2))
                .containsEntry("output", Map.of("count", 7, "invalid_count", 0, "error_count", 0));
    }
}
