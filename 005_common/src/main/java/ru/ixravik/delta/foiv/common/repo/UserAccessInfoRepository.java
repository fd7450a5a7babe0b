/*
 * Reads and maintains USER_ACCESS_INFO rows: it lists distinct users and branches, loads or
 * deletes one user's rows, deletes one branch's rows, renames a branch id in bulk and removes rows
 * of branches outside a given set. Because updateBranchId rewrites a key column, a user holding
 * rows under both ids would end up with two rows sharing one key. In deleteExtraBranchIds, rows in
 * branches {1, 2, 3} filtered by the set {1, 3} lose only the branch 2 rows.
 */
package ru.ixravik.delta.foiv.common.repo;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface UserAccessInfoRepository extends JpaRepository<UserAccessInfo, UserAccessInfoPK> {

	/**
	 * Gives each user id once, in ascending order, however many branch rows that user has.
	 */
	@Query("select distinct u.userId from UserAccessInfo u order by u.userId")
	List<Integer> getUserIdList();

	/**
	 * Returns the user's rows across all branches, or an empty list.
	 */
	List<UserAccessInfo> findByUserId(int userId);

	void deleteByUserId(int userId);
	
	/**
	 * Derived delete that returns the number of removed rows, which is 0 when the branch has none.
	 */
	long deleteByBranchId(int branchId);

	// Получение списка уникальных branchId в таблице USER_ACCESS_INFO
	@Query("select distinct u.branchId from UserAccessInfo u")
	Set<Integer> getBranchIds();
	
	// Заменить branchId.
	@Modifying
	@Query("update UserAccessInfo u set u.branchId = :newBranchId where u.branchId = :branchId")
	void updateBranchId(@Param("branchId") int branchId, @Param("newBranchId") int newBranchId); 

	// Удалить лишние строки
	@Modifying
	@Query("delete from UserAccessInfo u where u.branchId not in (:branchIds)")
	void deleteExtraBranchIds(Set<Integer> branchIds);
}
