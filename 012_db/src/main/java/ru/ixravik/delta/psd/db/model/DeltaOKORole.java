/*
 * Role constants, each tied to a group name string; toString returns that name, so DELTA_OKO_ADMIN
 * prints Delta.delta-ko.Admin.
 */
package ru.ixravik.delta.psd.db.model;

public enum DeltaOKORole {

    DELTA_OKO_ADMIN("Delta.delta-ko.Admin"),
    DELTA_OKO_OPERATOR("Delta.delta-ko.Operator"),
    DELTA_OKO_AIB("Delta.delta-ko.AIB"),
    DELTA_OKO_ROOT("Delta.delta-ko.Root");

    private final String groupName;

    @Override
    public String toString() {
        return groupName;
    }

    DeltaOKORole(String groupName){
        this.groupName = groupName;
    }
}
