/*
 * Answers which branch ids have processing or configuration data, and deletes or re-keys that data
 * per branch. The journal-based and configuration-based checks compare ids stored in the
 * repositories with a caller-supplied set of known branch ids, and report the unknown ones as
 * string ids built by BankIdUtil. Processing data lives in the journal, incoming and outgoing
 * file, and TPKG-in repositories, while configuration lives in the FOIV and user-access
 * repositories. getExtraDataIds first runs setNullBranchIds, which passes an id derived from a
 * journal TPKG name to the journal and both file repositories.
 */
package ru.ixravik.delta.foiv.common.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.foiv.common.repo.FilesInRepository;
import ru.ixravik.delta.foiv.common.repo.FilesOutRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingFoivRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgInRepository;
import ru.ixravik.delta.foiv.common.repo.UserAccessInfoRepository;
import ru.ixravik.delta.foiv.common.service.DataService;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;

@Service
public class DataServiceImpl implements DataService {

    private final FilesInRepository filesInRepository;
    private final FilesOutRepository filesOutRepository;
    private final ProcessingFoivRepository processingFoivRepository;
    private final ProcessingJournalRepository processingJournalRepository;
    private final ProcessingTpkgInRepository processingTpkgInRepository;
    private final UserAccessInfoRepository userAccessInfoRepository;

    public DataServiceImpl(FilesInRepository filesInRepository,
                           FilesOutRepository filesOutRepository,
                           ProcessingFoivRepository processingFoivRepository,
                           ProcessingJournalRepository processingJournalRepository,
                           ProcessingTpkgInRepository processingTpkgInRepository,
                           UserAccessInfoRepository userAccessInfoRepository
    ) {
        this.filesInRepository = filesInRepository;
        this.filesOutRepository = filesOutRepository;
        this.processingFoivRepository = processingFoivRepository;
        this.processingJournalRepository = processingJournalRepository;
        this.processingTpkgInRepository = processingTpkgInRepository;
        this.userAccessInfoRepository = userAccessInfoRepository;
    }

    @Override
    public boolean hasDataForBranch(int branchId) {
        // True when at least one journal row has this branch id; file and TPKG-in rows are not
        // counted.
        return  processingJournalRepository.countByBranchId(branchId) > 0;
    }

    @Override
    public boolean hasExtraData(Set<Integer> branchIds) {
        // True when the journal holds any branch id missing from the given set: known {1, 2} with
        // journal {1, 3} gives true, and an empty journal gives false.
        Set<Integer> realIds = processingJournalRepository.getBranchIds();
        return !branchIds.containsAll(realIds);
    }

    @Override
    public List<String> getExtraDataIds(Set<Integer> branchIds) {
        List<String> extraIds = new ArrayList<>();
        // Runs before the id read, so the journal ids seen below already reflect whatever
        // setNullBranchIds changed.
        setNullBranchIds();
        Set<Integer> realIds = processingJournalRepository.getBranchIds();
        for (var id : realIds) {
            if(id != null && !branchIds.contains(id)) {
                // Ids that BankIdUtil rejects, and rows still without a branch, are dropped
                // silently, so the list can be shorter than the number of unknown ids.
                try {
                    extraIds.add(BankIdUtil.strIdFromIntId(id));
                } catch (BankIdCheckException ignored) {

                }
            }
        }
        return extraIds;
    }

    @Override
    public Set<String> getBranchIdWithData() {
        Set<String> ids = new HashSet<>();
        // Unconvertible and null ids are skipped, and the set collapses ids that map to the same
        // string.
        for (Integer branchId : processingJournalRepository.getBranchIds()) {
            if (branchId == null) continue;
            try {
                ids.add(BankIdUtil.strIdFromIntId(branchId));
            } catch (BankIdCheckException ignore) {
            }
        }
        return ids;
    }

    @Override
    @Transactional
    public void deleteDataForBranch(int branchId) {
        // The four deletes share one transaction, so a runtime exception from any of them rolls
        // back the earlier ones as well.
        filesInRepository.deleteByBranchId(branchId);
        filesOutRepository.deleteByBranchId(branchId);
        processingJournalRepository.deleteByBranchId(branchId);
        processingTpkgInRepository.deleteByBranchId(branchId);
    }

    @Override
    @Transactional
    public void deleteConfigDataForBranch(int branchId) {
        // Removes the branch's FOIV and user-access configuration together in one transaction and
        // leaves its processing data alone, which deleteDataForBranch handles.
        processingFoivRepository.deleteByIntId(branchId);
        userAccessInfoRepository.deleteByBranchId(branchId);
    }

    @Override
    @Transactional
    public void updateConfigDataForBranch(int branchId, int newBranchId) {
        // Rows already under the new id are deleted first, so the rename below leaves a single set
        // of rows for it. If branchId equals newBranchId, this deletes the branch's own
        // configuration and the updates then change nothing.
        processingFoivRepository.deleteByIntId(newBranchId);
        userAccessInfoRepository.deleteByBranchId(newBranchId);
        processingFoivRepository.updateIntId(branchId, newBranchId);
        userAccessInfoRepository.updateBranchId(branchId, newBranchId);
    }

    @Override
    public boolean hasExtraConfigData(Set<Integer> branchIds) {
        Set<Integer> realFoivIds = processingFoivRepository.getIntIds();
        Set<Integer> realAccessIds = userAccessInfoRepository.getBranchIds();
        // True when either the FOIV ids or the user-access ids include one outside the set; each
        // table is checked on its own.
        return !branchIds.containsAll(realFoivIds) || !branchIds.containsAll(realAccessIds);
    }

    @Override
    public List<String> getExtraConfigAccessDataIds(Set<Integer> branchIds) {
        List<String> extraIds = new ArrayList<>();
        Set<Integer> realIds = userAccessInfoRepository.getBranchIds();
        for (var id : realIds) {
            // Ids the converter rejects with BankIdCheckException are left out of the result, so
            // it can be shorter than the number of unknown ids.
            if(!branchIds.contains(id)) {
                try {
                    extraIds.add(BankIdUtil.strIdFromIntId(id));
                } catch (BankIdCheckException ignored) {

                }
            }
        }
        return extraIds;
    }

    @Override
    public List<String> getExtraConfigFoivDataIds(Set<Integer> branchIds) {
        List<String> extraIds = new ArrayList<>();
        Set<Integer> realIds = processingFoivRepository.getIntIds();
        for (var id : realIds) {
            if(!branchIds.contains(id)) {
                try {
                    extraIds.add(BankIdUtil.strIdFromIntId(id));
                } catch (BankIdCheckException ignored) {

                }
            }
        }
        return extraIds;
    }

    @Override
    @Transactional(
            propagation = Propagation.REQUIRES_NEW,
            rollbackFor = Exception.class
    )
    public void deleteExtraControlData(Set<Integer> branchIds) {
        // REQUIRES_NEW runs both deletes in their own transaction, which commits or rolls back
        // apart from any caller's; rollbackFor makes checked exceptions roll it back too.
        processingFoivRepository.deleteExtraIntIds(branchIds);
        userAccessInfoRepository.deleteExtraBranchIds(branchIds);
    }

    @Override
    @Transactional
    public void setNullBranchIds() {
        var tpkgNameList = processingJournalRepository.getTpkgName();
        // With no TPKG name in the journal there is nothing to derive an id from, so no repository
        // is touched.
        if (tpkgNameList.isEmpty()) {
            return;
        }
        // Only the first name is used: characters 10–13 and 14–17 are parsed as two numbers and
        // combined by BankIdUtil. A name shorter than 18 characters, or with non-digits in those
        // places, throws out of the method, since only BankIdCheckException is swallowed.
        String tpkgName = tpkgNameList.get(0);
        Integer intId = null;
        try {
            intId = BankIdUtil.intIdFromNums(Integer.parseInt(tpkgName.substring(10, 14)), Integer.parseInt(tpkgName.substring(14, 18)));
        } catch (BankIdCheckException ignore) {

        }
        // A rejected number pair leaves intId null and skips all three updates.
        if (intId != null) {
            processingJournalRepository.setNullBranchIds(intId);
            filesInRepository.setNullBranchIds(intId);
            filesOutRepository.setNullBranchIds(intId);
        }

    }

}
