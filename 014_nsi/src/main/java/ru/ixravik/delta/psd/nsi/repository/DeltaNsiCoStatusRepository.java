/*
 * Status rows keyed by String id, with findById overridden only to change its transaction rule.
 */
package ru.ixravik.delta.psd.nsi.repository;

import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoStatus;

@Repository
public interface DeltaNsiCoStatusRepository extends JpaRepository<DeltaNsiCoStatus, String> {

	/**
	 * SUPPORTS joins a caller's transaction if one exists and otherwise runs without one.
	 */
	@Transactional(Transactional.TxType.SUPPORTS)
	@Override
	Optional<DeltaNsiCoStatus> findById(String id);
}
