/*
 * Requests are keyed by their LocalDateTime, and the one derived query picks the request with the
 * latest begTs.
 */
package ru.ixravik.delta.psd.nsi.repository;

import java.time.LocalDateTime;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoRequest;

public interface DeltaNsiCoRequestRepository extends JpaRepository<DeltaNsiCoRequest, LocalDateTime> {
	/**
	 * Returns an empty Optional when the table holds no request.
	 */
	Optional<DeltaNsiCoRequest> findTopBegTsByOrderByBegTsDesc();
}
