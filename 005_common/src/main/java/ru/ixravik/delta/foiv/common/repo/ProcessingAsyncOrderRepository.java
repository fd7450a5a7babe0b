/*
 * Spring Data repository over the order rows, keyed by order id; the interface-level
 * @Transactional gives each call, including the bulk deletes, a transaction.
 */
package ru.ixravik.delta.foiv.common.repo;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public interface ProcessingAsyncOrderRepository extends JpaRepository<ProcessingAsyncOrder, Long> {
	
	public List<ProcessingAsyncOrder> findByGroupKey(String groupKey);
	
	/**
	 * The argument is used as a LIKE pattern, so callers add any % or _ wildcards themselves.
	 */
	public boolean existsByGroupKeyLike(String groupKey);
	
	/**
	 * Rows created exactly at the given date stay, because the comparison is strict.
	 */
	@Modifying
	@Query("delete from ProcessingAsyncOrder o where o.createDate < :date")
	public void deleteOlderThan(@Param("date") Date date);

	@Modifying
	@Query("delete from ProcessingAsyncOrder o where o.orderId = :orderId")
	public void deleteByOrderId(@Param("orderId") Long orderId);

}
