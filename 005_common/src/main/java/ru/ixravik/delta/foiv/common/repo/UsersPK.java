/*
 * Composite key class holding a single int USER_ID column; Lombok supplies equals, hashCode and
 * both constructors, which a JPA id class needs.
 */
package ru.ixravik.delta.foiv.common.repo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class UsersPK implements Serializable {

	@Id
	@Column(name = "USER_ID", nullable = false, updatable = false)
	private int userId;

}
