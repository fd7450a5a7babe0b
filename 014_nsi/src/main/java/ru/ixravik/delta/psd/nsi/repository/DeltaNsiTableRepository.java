/*
 * Table descriptions keyed by Long, looked up by one name, by a list of names, or by matching a
 * name against stored nsiTmpl patterns.
 */
package ru.ixravik.delta.psd.nsi.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.nsi.entity.DeltaNsiTable;

@Repository
public interface DeltaNsiTableRepository extends JpaRepository<DeltaNsiTable, Long> {

	/**
	 * Single-result derived queries return null when nothing matches, and Spring Data throws if
	 * more than one row matches.
	 */
	DeltaNsiTable findByNsiName(String nsiName);
	DeltaNsiTable findByXmlName(String xmlName);
	DeltaNsiTable findByTabName(String tabName);

	/**
	 * IN over the given names; names with no row are skipped, so the result can be shorter than
	 * the input list.
	 */
	@Query("FROM DeltaNsiTable WHERE nsiName IN (:names)")
	List<DeltaNsiTable> findByNsiNames(List<String> names);

	// where NSI_name like NSI_TMPL
	@Query("FROM DeltaNsiTable t " +
			"WHERE :nsiname LIKE t.nsiTmpl ESCAPE '\\' " +
			"ORDER BY t.nsiName")
	List<DeltaNsiTable> listLikeTmplByNsiname(@Param("nsiname") String nsiname);
}
