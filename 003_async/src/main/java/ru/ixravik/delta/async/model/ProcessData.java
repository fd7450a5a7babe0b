/*
 * Holds one background process's state and progress as a Jackson-serialisable bean, built through
 * the Lombok builder or constructors and read through generated getters. Its flags cover daemon
 * mode, waiting for a response, exit, cancellation, read and delete state, and the three
 * timestamps are written as "yyyy-MM-dd HH:mm:ss" strings. The computed "elapsed" property counts
 * from begTs to endTs, or to the current time while endTs is unset. toString gives the JSON form
 * through a shared mapper.
 */
package ru.ixravik.delta.async.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import ru.ixravik.delta.common.utulity.DateUtil;

@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ProcessData {

  /**
   * Percent value meaning no progress has been reported yet.
   */
  public final static int PERCENT_DEFAULT = -1;
  
  private String processId;
  private String processOwner;
  private boolean isDaemon;
  private String processTitle;
  private String processDesc;
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
  private LocalDateTime begTs;
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
  private LocalDateTime endTs;
  private boolean isWaitResponse;
  private boolean isExited;
  private boolean toRead;
  private boolean canDelete;
  private boolean isCanceled;
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
  private LocalDateTime cancelTs;

  @Builder.Default
  private int percent = PERCENT_DEFAULT;
  private String info;
  private String result;

  @JsonGetter("elapsed")
  public long getElapsed() {
    return DateUtil.fromLocalDateTime(endTs != null ? endTs : LocalDateTime.now()) - DateUtil.fromLocalDateTime(begTs);
  }
  
  /**
   * One mapper shared by all instances; JavaTimeModule lets it write LocalDateTime fields.
   */
  private static ObjectMapper mapper = new ObjectMapper();
  static {
    mapper.registerModule(new JavaTimeModule());
  }

  @Override
  public String toString() {
    try {
      return mapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      e.printStackTrace();
    }
    // Reached only when serialisation fails, after the stack trace is printed.
    return null;
  }
}
