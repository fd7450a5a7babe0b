/*
 * Fixed set of notification topics, each holding a slash-separated path that Lombok exposes
 * through getTopic; every path starts with the same prefix.
 */
package ru.ixravik.delta.psd.shellapi.model.notification;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public enum  NoticeTopic {
  /**
   * Each constant has its own path, so any path maps back to at most one topic.
   */
  REP_UPDATE("delta-ko/report/update"),
  ASYNC_START("delta-ko/async/start"),
  ASYNC_PERCENT("delta-ko/async/percent"),
  ASYNC_INFO("delta-ko/async/info"),
  ASYNC_END("delta-ko/async/end"),
  NSI_STREAM_LOAD("delta-ko/nsi/stream/load"),
  NSI_LIST("delta-ko/nsi/list"),
  NSI_CO_BEGIN("delta-ko/nsi/co/begin"),
  NSI_CO_PERCENT("delta-ko/nsi/co/percent"),
  NSI_CO_END("delta-ko/nsi/co/end"),
  NSI_CO_STATUS("delta-ko/nsi/co/status"),
  LOCK_START("delta-ko/lock/start"),
  LOCK_END("delta-ko/lock/end"),
  CORE_MESSAGEBOX("delta-ko/core/messagebox"),
  OKO_STOP("delta-ko/beforeunload"),
  METADATA_INFO("delta-ko/metadata/info"),
  METADATA_MENU("delta-ko/metadata/menu"),
  METADATA_NSI("delta-ko/metadata/nsi"),
  BANNER_CHANGE("delta-ko/banner/change"),
  USER_ADD("delta-ko/user/add"),
  INPUT_REFRESH("delta-ko/input/refresh"),
  MONITOR_REFRESH("delta-ko/monitor/refresh"),
  REJECTED_REFRESH("delta-ko/rejected/refresh"),
  UPLOADED_REFRESH("delta-ko/uploaded/refresh"),
  UPLOADED_FINISH("delta-ko/uploaded/finish"),
  DESC_PROGRESS("delta-ko/desc/progress");

  /**
   * FieldDefaults makes this private but not final, and the generated all-args constructor sets
   * it.
   */
  String topic;

}
