/*
 * Control operations for the classifier retrieval: listing its status, requests and request files,
 * switching it on or off, setting its repeat interval and starting a run.
 */
package ru.ixravik.delta.psd.nsi.service;

import java.time.LocalDateTime;
import java.util.List;

import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoRequest;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoRequestFile;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoStatus;
import ru.ixravik.delta.psd.nsi.exception.NsiCoException;

public interface NsiCoControlService {

	/**
	 * forUi selects between all status rows and only those marked for display, which NsiCoStatus
	 * flags with its ui field.
	 */
	List<DeltaNsiCoStatus> listNsiCoStatus(boolean forUi);
	List<DeltaNsiCoRequest> listNsiCoRequest();
	List<DeltaNsiCoRequestFile> listNsiCoRequestFile();

	List<DeltaNsiCoRequestFile> listNsiCoRequestFileByReqTs(LocalDateTime reqTs) throws NsiCoException;

	void enable() throws NsiCoException;
	void disable() throws NsiCoException;
	void setInterval(int interval) throws NsiCoException;

	/**
	 * byUser tells whether the run is started on a user's request.
	 */
	void startCoGet(boolean byUser) throws NsiCoException;
}
