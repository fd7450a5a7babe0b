/*
 * Stream records under a composite key, read either joined with their table description or
 * filtered by status and status date.
 */
package ru.ixravik.delta.psd.nsi.repository;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.nsi.dto.NsiStreamInfo;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiStream;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiStreamPK;

@Repository
public interface DeltaNsiStreamRepository extends CrudRepository<DeltaNsiStream, DeltaNsiStreamPK> {

	/**
	 * Builds one NsiStreamInfo per stream and table pair matched on nsiName; a stream with no
	 * matching DeltaNsiTable is dropped by the inner join.
	 */
	@Query("select new ru.ixravik.delta.psd.nsi.dto.NsiStreamInfo(ns, nt) from DeltaNsiStream ns join DeltaNsiTable nt on nt.nsiName = ns.nsiName")
	List<NsiStreamInfo> getNsiStreamInfo();

	/**
	 * The id is compared with nsiName, fileName and srcName joined by hyphens, e.g. A, B and C
	 * match id A-B-C; a hyphen inside a part can let two different triples give the same id.
	 */
	@Query("select new ru.ixravik.delta.psd.nsi.dto.NsiStreamInfo(ns, nt) from DeltaNsiStream ns join DeltaNsiTable nt on nt.nsiName = ns.nsiName where concat(ns.nsiName,concat('-',concat(ns.fileName,concat('-',ns.srcName)))) = :id")
	List<NsiStreamInfo> getNsiStreamInfoById(@Param("id") String id);

	List<DeltaNsiStream> findByStatus(String status);

	/**
	 * Strictly before: rows whose stsDate equals the given date are not returned.
	 */
	List<DeltaNsiStream> findByStatusAndStsDateBefore(String status, Date date);

	List<DeltaNsiStream> findByStatusInAndStsDateBefore(List<String> statuses, Date date);
	/**
	 * Empty Optional when no stream matches all three names.
	 */
	Optional<DeltaNsiStream> findByNsiNameAndFileNameAndSrcName(String nsiName, String fileName, String srcName);
}
