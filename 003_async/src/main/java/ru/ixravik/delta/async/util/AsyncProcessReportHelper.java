/*
 * Binds one process id to a reporter so callers can report progress and state for that process
 * without passing the id each time. Every setter and getter forwards to the reporter with the
 * stored id, and the helper keeps no progress values of its own. Instances come only from the
 * factory, which rejects a null id or reporter.
 */
package ru.ixravik.delta.async.util;

import ru.ixravik.delta.async.api.AsyncProcessException;
import ru.ixravik.delta.async.api.AsyncProcessReport;
import ru.ixravik.delta.async.service.AsyncProcessReporter;

public class AsyncProcessReportHelper implements AsyncProcessReport {
	
	private String processId;
	
	private AsyncProcessReporter reporter;

	/**
	 * Private so that construction goes through the null checks in getInstance.
	 */
	private AsyncProcessReportHelper(String processId, AsyncProcessReporter reporter) {
		super();
		this.processId = processId;
		this.reporter = reporter;
	}

	/**
	 * Only null is rejected, so an empty string id still yields a helper.
	 */
	public static AsyncProcessReportHelper getInstance(String processId, AsyncProcessReporter reporter) throws AsyncProcessException {
		if(processId == null) {
			throw new AsyncProcessException("Async Process Id is empty");
		}
		if(reporter == null) {
			throw new AsyncProcessException("Async Process Reporter not set");
		}
		return new AsyncProcessReportHelper(processId, reporter);
	}
	
	@Override
	public String getProcessId() {
		return processId;
	}

	@Override
	public void setTitle(String title) {
		reporter.setTitle(processId, title);
		
	}

	@Override
	public void setDesc(String desc) {
		reporter.setDesc(processId, desc);
		
	}

	@Override
	public void setPercent(int percent) {
		reporter.setPercent(processId, percent);
		
	}

	@Override
	public void setInfo(String info) {
		reporter.setInfo(processId, info);
		
	}

	/**
	 * Reads the value back from the reporter rather than caching what setPercent passed.
	 */
	@Override
	public int getPercent() {
		return reporter.getPercent(processId);
	}

	@Override
	public void setWaitResponse(boolean waitResponse) {
		reporter.setWaitResponse(processId, waitResponse);
	}

	@Override
	public boolean isWaitResponse() {
		return reporter.getWaitResponse(processId);
	}

	@Override
	public boolean isDaemon() {
		return reporter.isDaemon(processId);
	}

}
