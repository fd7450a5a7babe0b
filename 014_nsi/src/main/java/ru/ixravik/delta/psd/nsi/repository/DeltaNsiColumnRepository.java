/*
 * Column metadata per table: all column rows, just their names in column order, or their count.
 */
package ru.ixravik.delta.psd.nsi.repository;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.nsi.entity.DeltaNsiColumn;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiColumnPK;

@Repository
public interface DeltaNsiColumnRepository extends CrudRepository<DeltaNsiColumn, DeltaNsiColumnPK> {

	List<DeltaNsiColumn> findByTableName(String tableName);

	/**
	 * Returns only names sorted by columnPos, so a caller gets them in stored column order; rows
	 * with equal positions come back in no defined order.
	 */
	@Query("select nc.columnName from DeltaNsiColumn nc where nc.tableName = :tablename order by nc.columnPos")
	List<String> getOrderedColumnNameByTableName(@Param("tablename") String tableName);

	long countByTableName(String tableName);
}
