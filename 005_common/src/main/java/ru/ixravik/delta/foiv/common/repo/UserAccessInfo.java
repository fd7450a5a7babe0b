/*
 * Maps USER_ACCESS_INFO, one row per user and branch pair, keyed through UserAccessInfoPK, with an
 * itvList string of up to 1000 characters. Lombok @Data also gives every field a setter and
 * value-based equals and hashCode.
 */
package ru.ixravik.delta.foiv.common.repo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@IdClass(UserAccessInfoPK.class)
@Table(name = "USER_ACCESS_INFO")
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class UserAccessInfo {

	@Id
	@Column(name = "USER_ID", nullable = false, updatable = false)
	@Getter
	private int userId;

	@Id
	@Column(name = "BRANCH_ID", nullable = false)
	@Getter
	@Setter
	private int branchId;

	@Column(name = "ITV_LIST", length = 1000)
	@Getter
	@Setter
	private String itvList;
}
