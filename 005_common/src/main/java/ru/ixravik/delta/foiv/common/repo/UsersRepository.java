/*
 * Runs lookups and deletes on USERS, each inside a transaction.
 */
package ru.ixravik.delta.foiv.common.repo;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface UsersRepository extends CrudRepository<Users, UsersPK> {
		
	/**
	 * Returns null on an empty table, which the Integer return type can hold.
	 */
	@Query("select max(u.userId) from Users u")
	Integer getMaxUserId();

	@Query("select distinct u.userLogin from Users u order by u.userLogin")
	List<String> getUserList();

	void deleteByUserId(int userId);

	/**
	 * Case-insensitive match, so a search for ADMIN also returns a row stored as admin.
	 */
	List<Users> findByUserLoginIgnoreCase(String userLogin);
	
	/**
	 * Returns null when no row matches.
	 */
	Users findByUserId(int userId);
	
	/**
	 * Redeclared to return a List instead of CrudRepository's Iterable.
	 */
	@Override
	List<Users> findAll();
}
