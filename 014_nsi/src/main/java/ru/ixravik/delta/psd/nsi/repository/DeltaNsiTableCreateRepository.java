/*
 * Table-creation templates keyed by String; the one query turns LIKE around, using each row's
 * nsiTmpl as the pattern tested against the given name, with backslash escaping wildcards, and
 * returns matches ordered by nsiTmplOrder.
 */
package ru.ixravik.delta.psd.nsi.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.nsi.entity.DeltaNsiTableCreate;

@Repository
public interface DeltaNsiTableCreateRepository extends JpaRepository<DeltaNsiTableCreate, String> {

	// where nsiname like nsi_tmpl
	@Query("select t from DeltaNsiTableCreate t " +
			"where :nsiname like t.nsiTmpl escape '\\' " +
			"order by t.nsiTmplOrder")
	List<DeltaNsiTableCreate> listLikeTmplByNsiname(@Param("nsiname") String nsiname);
}
