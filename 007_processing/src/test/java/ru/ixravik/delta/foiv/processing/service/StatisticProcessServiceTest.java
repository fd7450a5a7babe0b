package ru.ixravik.delta.foiv.processing.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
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
import ru.ixravik.delta.foiv.profile.enums.FoivItv;

/**
 * Statistics of StatisticProcessController and OpenAPIStatisticController: per-bank rows, wrong
 * counts, subtotals and the total, and the operator's view limited to his access records.
 */
class StatisticProcessServiceTest {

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
        ReflectionTestUtils.setField(service, "processingJournalRepository", journal);
        ReflectionTestUtils.setField(service, "utilityProcessService", new UtilityProcessService());
        ReflectionTestUtils.setField(service, "userService", userService);
        ReflectionTestUtils.setField(service, "usersRepository", users);
        ReflectionTestUtils.setField(service, "userAccessInfoRepository", access);
    }

    private void user(String mode, UserService.UserRole role) {
        UserInfo info = UserInfo.builder().name("ivanov").mode(mode).role(role.getRole()).build();
        when(userService.getUser()).thenReturn(info);
    }

    @Test
    void rowsAreCountedWithSubtotalsPerBankAndAGrandTotal() throws Exception {
        user("MULTIUSER", UserService.UserRole.ADMIN);
        when(journal.getStatistics(begin, end, "mz", List.of(100120003, 100450000))).thenReturn(List.of(
                new Row(null, 100120003, 10L, 7L, 6L, 5L, 4L, 2L),
                new Row(null, 100450000, 3L, 3L, 3L, 3L, 0L, 0L)));
        when(journal.getStatistics(begin, end, "ns", List.of(100120003, 100450000))).thenReturn(List.of(
                new Row(null, 100120003, 1L, 0L, 1L, 0L, 0L, 0L)));

        List<StatisticsInfo> res = service.getProcessingStatisticsForPeriod(begin, end, null,
                List.of("0012/0003", "0045/0000"));

        // every ITV is asked for when none is given
        verify(journal, org.mockito.Mockito.times(FoivItv.values().length)).getStatistics(eq(begin), eq(end), anyString(), anyList());
        assertThat(res).extracting(StatisticsInfo::getItvId, StatisticsInfo::getStrId, StatisticsInfo::getTotalCount,
                StatisticsInfo::getWrongCount, StatisticsInfo::getWrongCountIn, StatisticsInfo::getWrongCountOut)
                .containsExactly(
                        tuple("mz", "0012/0003", 10L, 3L, 1L, 2L),
                        tuple("mz", "0045/0000", 3L, 0L, 0L, 0L),
                        tuple("ns", "0012/0003", 1L, 1L, 1L, 0L),
                        tuple("Итого", "0012/0003", 11L, 4L, 2L, 2L),
                        tuple("Итого", "0045/0000", 3L, 0L, 0L, 0L),
                        tuple("Итого", null, 14L, 4L, 2L, 2L));
        assertThat(res.get(5).getProcessedCountIn()).isEqualTo(8L);

        // without a bank filter the other query is used and only the total is added
        when(journal.getStatistics(begin, end, "tz")).thenReturn(List.of(new Row(null, 100120003, 2L, 2L, 2L, 2L, 0L, 0L)));
        res = service.getProcessingStatisticsForPeriod(begin, end, List.of("tz"), null);
        assertThat(res).extracting(StatisticsInfo::getItvId, StatisticsInfo::getTotalCount)
                .containsExactly(tuple("tz", 2L), tuple("Итого", 2L));
    }

    @Test
    void anOperatorSeesOnlyTheItvsGrantedPerBank() throws Exception {
        user("MULTIUSER", UserService.UserRole.OPERATOR);
        Users ivanov = new Users();
        ReflectionTestUtils.setField(ivanov, "userId", 5);
        when(users.findByUserLoginIgnoreCase("ivanov")).thenReturn(List.of(ivanov));
        when(access.findByUserId(5)).thenReturn(List.of(
                new UserAccessInfo(5, 100120003, "{\"mz\":true,\"ns\":false}"),
                new UserAccessInfo(5, 100450000, "{\"tz\":true}")));
        when(journal.getStatistics2(begin, end, List.of("mz"), 100120003))
                .thenReturn(List.of(new Row("mz", 100120003, 4L, 1L, 4L, 1L, 0L, 0L)));
        when(journal.getStatistics2(begin, end, List.of("tz"), 100450000))
                .thenReturn(List.of(new Row("tz", 100450000, 2L, 2L, 0L, 0L, 2L, 2L)));

        List<StatisticsInfo> res = service.getProcessingStatisticsForPeriod(begin, end, List.of("ns"), null);

        assertThat(res).extracting(StatisticsInfo::getItvId, StatisticsInfo::getStrId, StatisticsInfo::getWrongCount)
                .containsExactly(tuple("mz", "0012/0003", 3L), tuple("tz", "0045/0000", 0L), tuple("Итого", null, 3L));
        verify(journal, never()).getStatistics(any(), any(), anyString());

        // in single-user mode an operator sees everything
        user("SINGLEUSER", UserService.UserRole.OPERATOR);
        service.getProcessingStatisticsForPeriod(begin, end, List.of("ns"), null);
        verify(journal).getStatistics(begin, end, "ns");
    }

    @Test
    void openApiCountsAreSplitByDirection() {
        when(journal.getTotalCount(begin, end, 2)).thenReturn(5);
        when(journal.getInvalidCount(begin, end, 2)).thenReturn(1);
        when(journal.getErrorCount(begin, end, 2)).thenReturn(2);
        when(journal.getTotalCount(begin, end, 1)).thenReturn(7);

        Map<String, Object> res = service.getOpenAPIStatisticsForPeriod(begin, end);

        assertThat(res).containsEntry("code", 0)
                .containsEntry("input", Map.of("count", 5, "invalid_count", 1, "error_count", 2))
                .containsEntry("output", Map.of("count", 7, "invalid_count", 0, "error_count", 0));
    }
}
