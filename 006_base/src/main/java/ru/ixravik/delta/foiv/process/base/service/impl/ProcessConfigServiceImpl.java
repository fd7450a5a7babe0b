/*
 * Keeps track, for each integer id, of which ITV ids are enabled. Each pair is a repository row
 * keyed by (intId, itvId), and its flag string contains "E" when the pair is enabled. Reads pick
 * out the rows carrying that flag. Writes first drop any id missing from FoivItv's set, then add
 * or strip the flag on existing rows or insert new rows with flags "E". Further methods move all
 * rows of one intId to another or delete them, and each write runs in its own new transaction that
 * rolls back on any exception.
 */
package ru.ixravik.delta.foiv.process.base.service.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.foiv.common.repo.ProcessingFoivRepository;
import ru.ixravik.delta.foiv.common.repo.entity.ProcessingItv;
import ru.ixravik.delta.foiv.common.repo.entity.ProcessingItvPK;
import ru.ixravik.delta.foiv.common.service.ProcessConfigService;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;

@Service
public class ProcessConfigServiceImpl implements ProcessConfigService {
    private static final Logger log = LoggerFactory.getLogger(ProcessConfigServiceImpl.class);
    private final ProcessingFoivRepository processingFoivRepository;

    public ProcessConfigServiceImpl(ProcessingFoivRepository processingFoivRepository) {
        this.processingFoivRepository = processingFoivRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<String> getEnabledItvId(int intId) {
        // Rows with null flags or flags lacking "E" are left out, and collecting into a set drops
        // repeated ITV ids.
        return processingFoivRepository.listByIntId(intId).stream()
                .filter(p -> p.getFlags() != null && p.getFlags().contains("E"))
                .map(ProcessingItv::getItvId)
                .collect(Collectors.toSet());
    }

    /**
     * Makes the valid requested ids the exact enabled set for intId. The return value is those
     * ids, not a fresh read from the repository.
     */
    @Transactional(transactionManager = "transactionManager", propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public Collection<String> updateEnabledItvId(int intId, Collection<String> enabledItvIds) {
        log.trace("updateEnabledItvId {}: {}",
                intId,
                enabledItvIds.stream().sorted().collect(Collectors.toList())
        );
        Collection<String> newItvIds = removeInvalidItvId(enabledItvIds);
        // The copy is taken before the loop because newItvIds is shrunk below, and the result must
        // still hold every valid requested id.
        Collection<String> res = new HashSet<>(newItvIds);

        List<ProcessingItv> currEnabledItv = processingFoivRepository.listByIntId(intId);
        for (ProcessingItv processingItv : currEnabledItv) {
            if (newItvIds.contains(processingItv.getItvId())) {
                processingItv.setFlags(addEnableFlag(processingItv.getFlags()));
            } else {
                processingItv.setFlags(removeEnableFlag(processingItv.getFlags()));
            }
            // After the loop, newItvIds holds only ids with no row yet. Example: request {A,B}
            // with rows A "X" and C "E" gives A "XE", C "", a new row B "E", and returns {A,B}.
            newItvIds.remove(processingItv.getItvId());
        }
        processingFoivRepository.saveAll(currEnabledItv);
        newItvIds.forEach(itv ->
                processingFoivRepository.save(new ProcessingItv(intId, itv, "E"))
        );
        return res;
    }

    @Transactional(transactionManager = "transactionManager", propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public Collection<String> enableItvList(int intId, Collection<String> itvList) {
        Collection<String> enableItvs = removeInvalidItvId(itvList);
        for (String itvId : enableItvs) {
            Optional<ProcessingItv> itvPk = processingFoivRepository.findById(new ProcessingItvPK(intId, itvId));
            if (itvPk.isPresent()) {
                ProcessingItv itv = itvPk.get();
                itv.setFlags(addEnableFlag(itv.getFlags()));
                processingFoivRepository.save(itv);
            } else {
                // A missing row is created already enabled.
                processingFoivRepository.save(new ProcessingItv(intId, itvId, "E"));
            }
        }
        // The result is reread from the repository, so it also includes ids that were enabled
        // before this call.
        return getEnabledItvId(intId);
    }

    @Transactional(transactionManager = "transactionManager", propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public Collection<String> disableItvList(int intId, Collection<String> itvList) {
        Collection<String> disableItvs = removeInvalidItvId(itvList);
        for (String itvId : disableItvs) {
            Optional<ProcessingItv> itvPk = processingFoivRepository.findById(new ProcessingItvPK(intId, itvId));
            // Ids without a row are skipped, since there is no flag to clear.
            if (itvPk.isPresent()) {
                ProcessingItv itv = itvPk.get();
                itv.setFlags(removeEnableFlag(itv.getFlags()));
                processingFoivRepository.save(itv);
            }
        }
        return getEnabledItvId(intId);
    }

    /**
     * Moves every row of intId to newIntId, replacing whatever newIntId had. When intId has no
     * rows nothing changes, and newIntId's current enabled set is returned.
     */
    @Transactional(transactionManager = "transactionManager", propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public Collection<String> updateEnabledItvId(int intId, int newIntId) {
        List<ProcessingItv> itvs = processingFoivRepository.listByIntId(intId);
        if (!itvs.isEmpty()) {
            // The old rows are deleted before their intId changes, because intId is part of the
            // key and the changed rows are saved under new keys.
            processingFoivRepository.deleteAll(itvs);
            itvs.forEach(itv -> itv.setIntId(newIntId));
            // Existing rows of newIntId are cleared so the moved rows replace them instead of
            // clashing on the same key.
            processingFoivRepository.deleteAll(processingFoivRepository.listByIntId(newIntId));
            processingFoivRepository.saveAll(itvs);
        }
        return getEnabledItvId(newIntId);
    }

    @Transactional(transactionManager = "transactionManager", propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void deleteEnabledItvId(int intId) {
        List<ProcessingItv> itvs = processingFoivRepository.listByIntId(intId);
        if (!itvs.isEmpty()) {
            processingFoivRepository.deleteAll(itvs);
        }
    }

    /**
     * Returns a new mutable HashSet without duplicates or ids missing from FoivItv.getItvIdSet(),
     * and callers may modify it. Invalid ids are logged together in one warning.
     */
    private Collection<String> removeInvalidItvId(Collection<String> itvs) {
        Set<String> res = new HashSet<>(itvs);
        if (!FoivItv.getItvIdSet().containsAll(res)) {
            Set<String> invalid = new HashSet<>(res);
            invalid.removeAll(FoivItv.getItvIdSet());
            log.warn("removeInvalidItvId removed invalid ItvId: {}", invalid);
            res.removeAll(invalid);
        }
        return res;
    }

    /**
     * Null or blank flags become "E"; otherwise "E" is appended once, so "X" gives "XE" and "XE"
     * stays as is.
     */
    private String addEnableFlag(String flags) {
        if (flags == null || flags.isBlank()) {
            return "E";
        }
        if (flags.contains("E")) {
            return flags;
        }
        return flags + "E";
    }

    /**
     * Strips every "E", so "XE" gives "X" and "E" gives an empty string, which getEnabledItvId
     * treats as disabled. Null or blank flags come back unchanged.
     */
    private String removeEnableFlag(String flags) {
        if (flags == null || flags.isBlank()) {
            return flags;
        }
        return flags.replace("E", "");
    }
}
