/*
 * Maps each notice kind to its topic string; every string begins with "delta-ko/" and getTopic
 * returns it unchanged.
 */
package ru.ixravik.delta.common.dto;

public enum NoticeTopic {

	// сообщения
	REP_UPDATE("delta-ko/report/update"),
	ASYNC_START("delta-ko/async/start"),
	ASYNC_PERCENT("delta-ko/async/percent"),
	ASYNC_INFO("delta-ko/async/info"),
	ASYNC_END("delta-ko/async/end"),
	NSI_STREAM_LOAD("delta-ko/nsi/stream/load"),
	LOCK_START("delta-ko/lock/start"),
	LOCK_END("delta-ko/lock/end"),
	CORE_MESSAGEBOX("delta-ko/core/messagebox"),
	/**
	 * The constant name differs from its topic path, which ends in "beforeunload".
	 */
	OKO_STOP("delta-ko/beforeunload"),
	METADATA_INFO("delta-ko/metadata/info"),
	METADATA_MENU("delta-ko/metadata/menu"),
	METADATA_NSI("delta-ko/metadata/nsi"),
	// действия
	BANNER_CHANGE("delta-ko/banner/change"),
	USER_ADD("delta-ko/user/add"),
	INPUT_REFRESH("delta-ko/input/refresh"),
	MONITOR_REFRESH("delta-ko/monitor/refresh"),
	REJECTED_REFRESH("delta-ko/rejected/refresh"),
	UPLOADED_REFRESH("delta-ko/uploaded/refresh"),
	UPLOADED_FINISH("delta-ko/uploaded/finish"),
	DESC_PROGRESS("delta-ko/desc/progress");
	
	private String topic;
	
	/**
	 * The topic is fixed per constant when the enum is initialised and never changes afterwards.
	 */
	private NoticeTopic(String topic) {
		this.topic = topic;
	}
	
	public String getTopic() {
		return topic;
	}
}
