/*
 * Maps USER_GROUP_INFO with one row per user, keyed by userId through UserGroupInfoPK, holding a
 * groupList string of up to 100 characters that UserGroupInfoRepository reads directly.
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
@IdClass(UserGroupInfoPK.class)
@Table(name = "USER_GROUP_INFO")
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class UserGroupInfo {

	@Id
	@Column(name = "USER_ID", nullable = false, updatable = false)
	@Getter
	private int userId;
	
	@Column(name = "GROUP_LIST", length = 100)
	@Getter
	@Setter
	private String groupList;
}
