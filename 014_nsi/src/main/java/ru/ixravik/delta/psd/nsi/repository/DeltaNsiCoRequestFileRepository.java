/*
 * Spring Data JPA access to DeltaNsiCoRequestFile rows under a composite key, with derived queries
 * that list the rows of one request timestamp or count them by status.
 */
package ru.ixravik.delta.psd.nsi.repository;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoRequestFile;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoRequestFilePK;

public interface DeltaNsiCoRequestFileRepository extends JpaRepository<DeltaNsiCoRequestFile, DeltaNsiCoRequestFilePK> {

	List<DeltaNsiCoRequestFile> findByReqTs(LocalDateTime reqTs);

	long countByReqTsAndStatus(LocalDateTime reqTs, String status);
}
