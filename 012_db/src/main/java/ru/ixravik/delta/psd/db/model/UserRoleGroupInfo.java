/*
 * Plain data holder that groups a name, type and description with form access items, roles,
 * organisation numbers and groups; Lombok generates its accessors, all-arguments constructor,
 * builder and string form.
 */
package ru.ixravik.delta.psd.db.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@Builder
@ToString
public class UserRoleGroupInfo {
    private String name;
    private String type;
    private String description;
    private List<FormAccessItem> forms;
    private List<GroupInfo> roles;
    private List<Integer> orgs;
    private List<GroupInfo> groups;
}
