/*
 * Carries a finished process's id, title, message and result payload, copying message and result
 * from an AsyncProcessResult. A message-only constructor covers replies with no process attached.
 * toString gives JSON, with a second attempt if the payload cannot be serialised.
 */
package ru.ixravik.delta.async.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import lombok.Getter;
import lombok.NoArgsConstructor;
import ru.ixravik.delta.async.api.AsyncProcessResult;

@Getter
@NoArgsConstructor
public class ProcessResult {

  private String processId;
  private String processTitle;
  private String message;
  private Object result;
  
  /**
   * Shared by all instances; JavaTimeModule handles java.time values in the result.
   */
  private static ObjectMapper mapper = new ObjectMapper();
  static {
    mapper.registerModule(new JavaTimeModule());
  }
  
  public ProcessResult(String message) {
    this.message = message;
  }
  
  public ProcessResult(String processId, String processTitle, AsyncProcessResult result) {
    this.processId = processId;
    this.processTitle= processTitle;
    this.message = result.getMessage();
    this.result = result.getResult();
  }
  
  @Override
  public String toString() {
    try {
      return mapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      e.printStackTrace();
      // Retries with the payload reduced to String.valueOf(result), so id, title and message still
      // come out when the object cannot be serialised.
      ProcessResult fallback = new ProcessResult(message);
      fallback.processId = processId;
      fallback.processTitle = processTitle;
      fallback.result = String.valueOf(result);
      try {
        return mapper.writeValueAsString(fallback);
      } catch (JsonProcessingException e2) {
        e2.printStackTrace();
      }
    }
    // Null means both serialisation attempts failed.
    return null;
  }
}
