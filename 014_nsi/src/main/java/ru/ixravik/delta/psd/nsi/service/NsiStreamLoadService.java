/*
 * Declares control of the stream load: start, stop, stop and wait, running checks, and reads of
 * stream info. StreamStatus maps one-letter status codes to titles and to description templates
 * that are limited in length.
 */
package ru.ixravik.delta.psd.nsi.service;

import java.util.List;

import ru.ixravik.delta.psd.nsi.dto.NsiStreamInfo;

public interface NsiStreamLoadService {
	public enum StreamStatus {
		NEW("N", "Новый", "Загрузка нового файла НСИ", false), 
		ERROR("E", "Ошибка", "Ошибка при загрузке файла НСИ: %s", true), 
		WARNING("W", "Предупреждение", "Предупреждение при загрузке файла НСИ: %s", true), 
		LOADED("L", "Загружен", "Файл НСИ успешно загружен: %s", true);
		
		/**
		 * Maximum length of a description returned by getStsDesc, counting the suffix.
		 */
		final static int stsDescLen = 200;
		final static String stsDescSuffix = "...";
		
		private final String status;
		private final String stsTitle;
		private final String stsDesc;
		/**
		 * When true, stsDesc is a format template whose %s takes the status info.
		 */
		private final boolean stsInfo;
		
		private StreamStatus(String status, String stsTitle, String stsDesc, boolean stsInfo) {
			this.status = status;
			this.stsTitle = stsTitle;
			this.stsDesc = stsDesc;
			this.stsInfo = stsInfo;
		}
		
		public String getStatus() {
			return status;
		}
		public String getStsTitle() {
			return stsTitle;
		}
		/**
		 * NEW returns its fixed text and ignores statusInfo. Other statuses fill %s first. A
		 * result longer than 200 characters keeps its first 197 characters plus "...", so a
		 * 250-character message comes back as exactly 200.
		 */
		public String getStsDesc(String statusInfo) {
			String res = isStsInfo() ? String.format(stsDesc, statusInfo) : stsDesc;
			if (res.length() > stsDescLen)
				res = res.substring(0, stsDescLen - stsDescSuffix.length()) + stsDescSuffix;
			return res;
		}
		public boolean isStsInfo() {
			return stsInfo;
		}
		
		/**
		 * Searches the constants linearly by code. An unknown code returns the "unknown" prefix
		 * followed by the code, and a null code appends "null".
		 */
		public static String getStsTitle(String status) {
			for (StreamStatus sts : StreamStatus.values()) {
				if (sts.getStatus().equals(status))
					return sts.getStsTitle();
			}
			
			return "Неизвестно: " + status;
		}
	}
	public enum LoadState {LOADWAIT, LOADFILE, LOADRUN};

	public boolean isStartedStreamLoad();
	public boolean isRunningStreamLoad();
	public String startStreamLoad();
	public void stopStreamLoad();
	public String stopAndWaitStreamLoad();
	
	/* работа со стримами */
	public List<NsiStreamInfo> getStreamInfo();
	public List<NsiStreamInfo> getStreamInfo(String stream);
	public String getStreamInfoJson(String stream);
}
