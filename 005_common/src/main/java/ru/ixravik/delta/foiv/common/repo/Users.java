/*
 * Maps USERS, keyed by userId through UsersPK, with login, registration time, type and
 * description. The fields have getters only, so their values are set through the all-args
 * constructor in declaration order (userId, userLogin, registerDate, userType, description), and
 * UsersRepository loads, lists and deletes these rows.
 */
package ru.ixravik.delta.foiv.common.repo;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Table(name = "USERS")
@IdClass(UsersPK.class)
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Users {

	@Id
	@Column(name = "USER_ID", nullable = false, updatable = false)
	@Getter
	private int userId;

	/**
	 * Because updatable = false, the login is never included in UPDATE statements once the row is
	 * stored.
	 */
	@Column(name = "USER_LOGIN", nullable = false, updatable = false, length = 25)
	@Getter
	private String userLogin;

	@Column(name = "REGISTER_DATE", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	@Getter
	private Date registerDate;

	@Column(name = "USER_TYPE", length = 10)
	@Getter
	private String userType;

	@Column(name = "DESCRIPTION", length = 1000)
	@Getter
	private String description;


}
