/*
 * Mutable user record joining numeric id, login, type, description, branch access list and group
 * id array, built and read through Lombok-generated members.
 */
package ru.ixravik.delta.foiv.processing.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
public class UserAccessItem {
    private int userId;
    private String login;
    private String userType;
    private String description;
    private List<BranchAccessItem> branchList;
    private int [] groups;


}
