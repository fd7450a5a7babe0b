/*
 * Fetches classifier bases, titles, new descriptions and files from the classifier provider, and
 * keeps a local description list that can be updated and listed.
 */
package ru.ixravik.delta.psd.nsi.service;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import ru.ixravik.delta.psd.nsi.dto.CoClsBase;
import ru.ixravik.delta.psd.nsi.dto.CoClsDesc;
import ru.ixravik.delta.psd.nsi.dto.CoClsFile;
import ru.ixravik.delta.psd.nsi.exception.NsiCoException;

public interface NsiCoRequestService {
	List<CoClsBase> getClsBase() throws NsiCoException;
	Map<String, String> getClsTitle() throws NsiCoException;
	/**
	 * onDate bounds which descriptions count as new.
	 */
	List<CoClsDesc> getNewClsDesc(final LocalDateTime onDate) throws NsiCoException;
	CoClsFile getClsFile(String clsId, String clsTitle) throws NsiCoException;

	/**
	 * fenabled sets whether the classifier described by clsid is switched on.
	 */
	void updateClsDesc(String clsid, String title, String descr, boolean fenabled);

	List<CoClsDesc> listClsDesc();
}
