/*
 * Reads one user's groupList string from USER_GROUP_INFO inside a transaction.
 */
package ru.ixravik.delta.foiv.common.repo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface UserGroupInfoRepository extends JpaRepository<UserGroupInfo, UserGroupInfoPK> {

	/**
	 * Returns null when the user has no row.
	 */
	@Query("select u.groupList from UserGroupInfo u where u.userId = :userId")
	String getGroupListByUserId(int userId);
	
}
