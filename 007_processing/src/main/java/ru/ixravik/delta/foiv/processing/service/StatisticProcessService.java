/*
 * Collects per-branch processing counts for a period from the processing journal and adds summary
 * rows. Separately, it reports overall input and output counts for an external API. The statistics
 * method picks a query path by the current user. Single-user mode, or any role other than
 * operator, may request any ITV list and an optional branch list, while an operator is limited to
 * the branches and ITVs in their stored access records. Each repository row becomes a
 * StatisticsInfo whose error counts are derived as total minus processed. calcTotalString then
 * appends branch subtotals and a grand total marked with the Итого label.
 */
package ru.ixravik.delta.foiv.processing.service;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.common.dto.IStatisticsInfo;
import ru.ixravik.delta.foiv.common.dto.UserInfo;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.repo.UserAccessInfo;
import ru.ixravik.delta.foiv.common.repo.UserAccessInfoRepository;
import ru.ixravik.delta.foiv.common.repo.Users;
import ru.ixravik.delta.foiv.common.repo.UsersRepository;
import ru.ixravik.delta.foiv.common.service.UserService;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.processing.model.StatisticsInfo;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;

@Service
public class StatisticProcessService {

    private static final Logger log = LoggerFactory.getLogger(StatisticProcessService.class);

    /**
     * Source of every count read in this service.
     */
    @Autowired
    private ProcessingJournalRepository processingJournalRepository;

    /**
     * Turns the integer branch id in each journal row back into the string branch id shown in
     * results.
     */
    @Autowired
    private UtilityProcessService utilityProcessService;

    @Autowired
    UserService userService;

    @Autowired
    UsersRepository usersRepository;

    @Autowired
    UserAccessService userAccessService;

    @Autowired
    UserAccessInfoRepository userAccessInfoRepository;

    /**
     * Returns detail rows first, then one subtotal per requested branch string id, then a grand
     * total. The grand total is always appended, so the result is never empty; with no data its
     * counts are all zero.
     */
    public List<StatisticsInfo> getProcessingStatisticsForPeriod(Date beginDate, Date endDate, List<String> itvIdList, List<String> strIdList) throws BankIdCheckException{

        log.info("getProcessingStatisticsForPeriod: beginDate '{}' endDate '{}' itvIdList '{}'", beginDate, endDate, itvIdList);

        List<StatisticsInfo> statisticsInfoList = new ArrayList<>();
        UserInfo userInfo = userService.getUser();
        log.trace("getProcessingStatisticsForPeriod: userInfo '{}'", userInfo);

        // Unrestricted path: taken when the mode is single-user, or when the role is anything
        // other than operator, whatever the mode.
        if (userInfo.getMode().equals(UserService.DeltaAuthentication.SINGLEUSER.toString()) ||
                !userInfo.getRole().equals(UserService.UserRole.OPERATOR.getRole())) {
            // A null or empty ITV list means all ITVs, so every FoivItv id is queried one at a
            // time.
            if (itvIdList == null || itvIdList.isEmpty()) {
                itvIdList = new ArrayList<>();
                for (FoivItv itv : FoivItv.values()) {
                    itvIdList.add(itv.getId());
                }
            }

            for (String itvId : itvIdList) {
                List<IStatisticsInfo> iStatisticsInfoList;
                // A null branch list queries all branches for this ITV. A non-null list, even an
                // empty one, is converted to integer ids and passed as a filter.
                if (strIdList == null) {
                    iStatisticsInfoList = processingJournalRepository.getStatistics(
                            beginDate,
                            endDate,
                            itvId
                    );
                } else {
                    List<Integer> intIdList = new ArrayList<>();
                    for (String strId : strIdList) {
                        Integer intId = BankIdUtil.intIdFromStrId(strId);
                        intIdList.add(intId);
                    }
                    iStatisticsInfoList = processingJournalRepository.getStatistics(
                            beginDate,
                            endDate,
                            itvId,
                            intIdList
                    );
                }

                // A null result is skipped. On this path the ITV id comes from the loop variable,
                // not from the row.
                if (iStatisticsInfoList != null) {
                    for (IStatisticsInfo iStatisticsInfo : iStatisticsInfoList) {
                        // Error counts are derived rather than read. For example, total 10 and
                        // processed 7 give wrong 3, and the same subtraction applies to the
                        // incoming and outgoing pairs.
                        statisticsInfoList.add(
                                StatisticsInfo.builder()
                                        .itvId(itvId)
                                        .strId(utilityProcessService.strIdFromIntId(iStatisticsInfo.getBranchId()))
                                        .totalCount(iStatisticsInfo.getTotalCount())
                                        .processedCount(iStatisticsInfo.getProcessedCount())
                                        .wrongCount(iStatisticsInfo.getTotalCount() - iStatisticsInfo.getProcessedCount())
                                        .totalCountIn(iStatisticsInfo.getTotalCountIn())
                                        .processedCountIn(iStatisticsInfo.getProcessedCountIn())
                                        .wrongCountIn(iStatisticsInfo.getTotalCountIn() -
                                                iStatisticsInfo.getProcessedCountIn())
                                        .totalCountOut(iStatisticsInfo.getTotalCountOut())
                                        .processedCountOut(iStatisticsInfo.getProcessedCountOut())
                                        .wrongCountOut(iStatisticsInfo.getTotalCountOut() -
                                                iStatisticsInfo.getProcessedCountOut())
                                        .build()
                        );
                    }
                }
            }
        } else {
            // Оператор получает статистику только по доступным ему филиалам и ИТВ

            List<Users> users = usersRepository.findByUserLoginIgnoreCase(userInfo.getName());
            log.trace("getProcessingStatisticsForPeriod: users '{}'", users);

            // Access records are read for the first user whose login matches the session name,
            // ignoring case. Here the caller's itvIdList is replaced and strIdList is not used for
            // querying; it is used only later, for subtotals.
            List<UserAccessInfo> userAccessInfoList = userAccessInfoRepository.findByUserId(users.get(0).getUserId());
            log.trace("getProcessingStatisticsForPeriod: userAccessInfoList '{}'", userAccessInfoList);

            for (UserAccessInfo userAccessInfo : userAccessInfoList) {

                // Rebuilt for each access record, so each query sees only that branch's allowed
                // ITVs.
                itvIdList = new ArrayList<>();
                List<String> branchItvIdList = new ArrayList<>();

                // The record holds a JSON object mapping ITV id to a flag, and only ids flagged
                // true are kept. For example, {"A":true,"B":false} keeps only A.
                Map<String, Boolean> itvList = new Gson().fromJson(userAccessInfo.getItvList(), Map.class);
                for (Map.Entry<String, Boolean> entry : itvList.entrySet()) {
                    if (entry.getValue()) {
                        branchItvIdList.add(entry.getKey());
                    }
                }

                log.trace("getProcessingStatisticsForPeriod: branchId '{}' branchItvIdList '{}'", userAccessInfo.getBranchId(), branchItvIdList);

                itvIdList.addAll(branchItvIdList);

                List<IStatisticsInfo> iStatisticsInfoList;
                // One query per access record, with its branch id and allowed ITV list. Because
                // the query spans several ITVs, the ITV id of each result row is taken from the
                // row itself.
                iStatisticsInfoList = processingJournalRepository.getStatistics2(
                        beginDate,
                        endDate,
                        itvIdList,
                        userAccessInfo.getBranchId()
                );

                if (iStatisticsInfoList != null) {
                    for (IStatisticsInfo iStatisticsInfo : iStatisticsInfoList) {
                        statisticsInfoList.add(
                                StatisticsInfo.builder()
                                        .itvId(iStatisticsInfo.getItvId())
                                        .strId(utilityProcessService.strIdFromIntId(iStatisticsInfo.getBranchId()))
                                        .totalCount(iStatisticsInfo.getTotalCount())
                                        .processedCount(iStatisticsInfo.getProcessedCount())
                                        .wrongCount(iStatisticsInfo.getTotalCount() - iStatisticsInfo.getProcessedCount())
                                        .totalCountIn(iStatisticsInfo.getTotalCountIn())
                                        .processedCountIn(iStatisticsInfo.getProcessedCountIn())
                                        .wrongCountIn(iStatisticsInfo.getTotalCountIn() -
                                                iStatisticsInfo.getProcessedCountIn())
                                        .totalCountOut(iStatisticsInfo.getTotalCountOut())
                                        .processedCountOut(iStatisticsInfo.getProcessedCountOut())
                                        .wrongCountOut(iStatisticsInfo.getTotalCountOut() -
                                                iStatisticsInfo.getProcessedCountOut())
                                        .build()
                        );
                    }
                }
            }
        }

        // Subtotals are computed from the detail list alone, so the grand total never counts the
        // branch subtotals twice.
        List<StatisticsInfo> statisticsInfoListTotal = new ArrayList<>();
        statisticsInfoListTotal.addAll(statisticsInfoList);

        // Adds one subtotal per requested branch id, in request order; a branch id with no rows
        // still gets a row of zeros.
        if (strIdList != null) {
            for (String strId : strIdList) {
                statisticsInfoListTotal.add(calcTotalString(statisticsInfoList, strId));
            }
        }

        // A null strId makes calcTotalString sum every detail row.
        statisticsInfoListTotal.add(calcTotalString(statisticsInfoList, null));

        return statisticsInfoListTotal;
    }

    /**
     * Sums the nine count fields of the rows whose string branch id equals strId, or of all rows
     * when strId is null, into one row labelled Итого that carries that strId. For example, rows
     * with totals 5 and 3 for the same branch give a subtotal of 8. Wrong counts are summed from
     * the rows, not recomputed.
     */
    public StatisticsInfo calcTotalString(List<StatisticsInfo> statisticsInfoList, String strId) {
        Long totalCount = 0L;
        Long processedCount = 0L;
        Long wrongCount = 0L;
        Long totalCountIn = 0L;
        Long processedCountIn = 0L;
        Long wrongCountIn = 0L;
        Long totalCountOut = 0L;
        Long processedCountOut = 0L;
        Long wrongCountOut = 0L;

        for (StatisticsInfo statisticsInfo : statisticsInfoList) {

            if (strId == null || statisticsInfo.getStrId().equals(strId)) {
                totalCount += statisticsInfo.getTotalCount();
                processedCount += statisticsInfo.getProcessedCount();
                wrongCount += statisticsInfo.getWrongCount();
                totalCountIn += statisticsInfo.getTotalCountIn();
                processedCountIn += statisticsInfo.getProcessedCountIn();
                wrongCountIn += statisticsInfo.getWrongCountIn();
                totalCountOut += statisticsInfo.getTotalCountOut();
                processedCountOut += statisticsInfo.getProcessedCountOut();
                wrongCountOut += statisticsInfo.getWrongCountOut();
            }

        }

        StatisticsInfo statisticsInfo = StatisticsInfo.builder()
                .itvId("Итого")
                .strId(strId)
                .totalCount(totalCount)
                .processedCount(processedCount)
                .wrongCount(wrongCount)
                .totalCountIn(totalCountIn)
                .processedCountIn(processedCountIn)
                .wrongCountIn(wrongCountIn)
                .totalCountOut(totalCountOut)
                .processedCountOut(processedCountOut)
                .wrongCountOut(wrongCountOut)
                .build();

        return statisticsInfo;
    }

    /**
     * Builds a response map with code 0, an empty message and two nested maps, input and output.
     * Each nested map holds count, invalid_count and error_count for the period, with direction
     * chosen by the numeric argument. The six values come from six separate repository calls.
     */
    public Map<String, Object> getOpenAPIStatisticsForPeriod(Date beginDate, Date endDate) {
        log.info("getProcessingStatisticsForPeriod: beginDate '{}' endDate '{}'", beginDate, endDate);

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("code", 0);
        resultMap.put("message", "");

        // 2 - входящие
        Map<String, Integer> inputMap = new HashMap<>();
        inputMap.put("count", processingJournalRepository.getTotalCount(beginDate,
                endDate,
                2));
        inputMap.put("invalid_count", processingJournalRepository.getInvalidCount(beginDate,
                endDate,
                2));
        inputMap.put("error_count", processingJournalRepository.getErrorCount(beginDate,
                endDate,
                2));

        resultMap.put("input", inputMap);

        // 1 - исходящие
        Map<String, Integer> outputMap = new HashMap<>();
        outputMap.put("count", processingJournalRepository.getTotalCount(beginDate,
                endDate,
                1));
        outputMap.put("invalid_count", processingJournalRepository.getInvalidCount(beginDate,
                endDate,
                1));
        outputMap.put("error_count", processingJournalRepository.getErrorCount(beginDate,
                endDate,
                1));

        resultMap.put("output", outputMap);

        return resultMap;
    }

}
