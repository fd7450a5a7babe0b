/*
 * Runs a classifier file load for a given nextBeg and returns its result, lists known classifiers,
 * and allows a running load to be interrupted.
 */
package ru.ixravik.delta.psd.nsi.service;

import java.time.LocalDateTime;
import java.util.List;

import ru.ixravik.delta.psd.nsi.dto.NsiCoLoadResult;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoCls;

public interface NsiCoFileService {
	NsiCoLoadResult doLoad(LocalDateTime nextBeg);
	List<DeltaNsiCoCls> getNsiCoCls();
	void loadBreak();
}
