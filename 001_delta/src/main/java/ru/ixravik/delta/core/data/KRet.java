/*
 * Outcome of processing a form, in one of two shapes. A failure carries a message with status
 * FormStatus.NO and no file. A processed result takes its status from the given FileInfoPagePWin,
 * and its message stays null. getFileName returns an empty string for the failure form.
 */
package ru.ixravik.delta.core.data;

import java.io.IOException;

import ru.ixravik.delta.core.services.FileInfoPagePWin;

public class KRet
{
	public final FormStatus result;
	public final String message;
	public final FileInfoPagePWin fileInfoPWin;

	public KRet(String message) {
		this(FormStatus.NO, message, null);
	}
	
	public KRet(FileInfoPagePWin fileInfoPWin) {
		this(fileInfoPWin.getFormStatus(), null, fileInfoPWin);
	}
	
	public String getFileName() throws IOException 
	{
		return fileInfoPWin != null? fileInfoPWin.getFile().getPath() : "";
	}
	
	private KRet(final FormStatus result, final String message,
			final FileInfoPagePWin fileInfoPWin) {
		this.result = result;
		this.message = message;
		this.fileInfoPWin = fileInfoPWin;
	}
}
