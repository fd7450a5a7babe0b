/*
 * Lombok-built holder bundling a user list, form and organisation access lists and extra info; all
 * four fields are settable and none has a default.
 */
package ru.ixravik.delta.psd.db.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import ru.ixravik.delta.psd.db.entity.EloUsers;
import ru.ixravik.delta.psd.db.entity.LdvAddInfo;

@AllArgsConstructor
@Getter
@Setter
@Builder
public class AccessRightsInfo {
    private List<EloUsers> users;
    private List<UserRoleGroupInfo> formAccess;
    private List<UserRoleGroupInfo> orgsAccess;
    private List<LdvAddInfo> addInfo;
}
