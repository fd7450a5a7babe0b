/*
 * Mutable holder that pairs a file name with its modification date; the constructor sets both and
 * each can later be replaced through its setter, with no checks on null.
 */
package ru.ixravik.delta.psd.metadata.model;

import java.util.Date;

public class VaxFileProp {
	private String fileName;
	private Date dateModify;
	
	public VaxFileProp(String fileName, Date dateModify) {
		this.fileName = fileName;
		this.dateModify = dateModify;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}

	public Date getDateModify() {
		return dateModify;
	}

	public void setDateModify(final Date dateModify) {
		this.dateModify = dateModify;
	}

}
