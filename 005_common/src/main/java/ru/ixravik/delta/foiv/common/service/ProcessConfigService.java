/*
 * Declares how to read, replace, add to, remove from and delete the enabled itv ids of an int id.
 * All but the delete return a Collection of ids.
 */
package ru.ixravik.delta.foiv.common.service;

import java.util.Collection;

public interface ProcessConfigService {

    String FLAG_ENABLE = "E";

    Collection<String> getEnabledItvId(int intId);

    Collection<String> updateEnabledItvId(int intId, Collection<String> itvIds);

    Collection<String> enableItvList(int intId, Collection<String> itvIds);

    Collection<String> disableItvList(int intId, Collection<String> itvIds);

    /**
     * This overload takes a new int id instead of a collection of itv ids.
     */
    Collection<String> updateEnabledItvId(int intId, int newIntId);

    void deleteEnabledItvId(int intId);
}
