/*
 * Serializable result holding a modification date, a file name, a file date and a list of version
 * strings, plus an id that @JsonIgnore hides from Jackson. After construction only the date and
 * the version list can be replaced; the name, file date and id stay fixed.
 */
package ru.ixravik.delta.psd.metadata.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

public class VaxRetMetadata implements Serializable {
    private String dateModify;
    private String fileName;
    private String fileDate;
    private List<String> versions;
    @JsonIgnore
    private String id;

    /**
     * The list is stored as the same reference the caller passes, so later changes made through
     * that reference show up in getVersions.
     */
    public VaxRetMetadata(String id_in, String dat_in, String filename, String filedate,
    					List<String> vaxRetData){
        id=id_in;
        dateModify=dat_in;
    	fileName=filename;
    	fileDate=filedate;
    	versions=vaxRetData;
    }

    public String getDateModify() {
		return dateModify;
	}

	public void setDateModify(final String dateModify) {
		this.dateModify = dateModify;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileDate() {
		return fileDate;
	}
	
	public List<String> getVersions(){
        return versions;
    }

	public void setVersions(final List<String> versions) {
		this.versions = versions;
	}

	public String getId() {
		return id;
	}
}
