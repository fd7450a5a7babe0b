/*
 * Lets code read and update a process's status by id: title, description, percent, info text, the
 * wait-for-response flag and daemon mode.
 */
package ru.ixravik.delta.async.service;

public interface AsyncProcessReporter {

  public void setTitle(String processId, String title);
  
  public void setDesc(String processId, String desc);
  
  public void setPercent(String processId, int percent);

  public void setInfo(String processId, String info);

  public int getPercent(String processId);

  public void setWaitResponse(String processId, boolean value);

  public boolean getWaitResponse(String processId);

  public boolean isDaemon(String processId);

}
