/*
 * Declares branch-level data operations keyed by integer branch ids: checks for data, queries and
 * deletions that take a set of allowed branch ids, and moving config data from one branch id to
 * another.
 */
package ru.ixravik.delta.foiv.common.service;

import java.util.List;
import java.util.Set;

public interface DataService {
    
    boolean hasDataForBranch(int branchId);
    
    boolean hasExtraData(Set<Integer> allowedBranchId);
    
    List<String> getExtraDataIds(Set<Integer> allowedBranchId);
    
    /**
     * Returns branch ids as strings, while the other methods take int ids.
     */
    Set<String> getBranchIdWithData();
    
    void deleteDataForBranch(int branchId);
    
    void deleteConfigDataForBranch(int branchId);
    
    /**
     * Takes the old id first and the new id second.
     */
    void updateConfigDataForBranch(int branchId, int newBranchId);
    
    boolean hasExtraConfigData(Set<Integer> allowedBranchId);
    
    List<String> getExtraConfigAccessDataIds(Set<Integer> allowedBranchId);
    
    List<String> getExtraConfigFoivDataIds(Set<Integer> allowedBranchId);
    
    void deleteExtraControlData(Set<Integer> allowedBranchId);
    
    void setNullBranchIds();

}
