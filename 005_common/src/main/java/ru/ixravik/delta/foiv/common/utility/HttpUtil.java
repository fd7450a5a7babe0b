package ru.ixravik.delta.foiv.common.utility;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Вспомогательные функции HTTP уровня 
 */
public class HttpUtil {
  
  private HttpUtil() {
    /* not called */
  }

  /**
   * Заголовок Content-Type = APPLICATION_JSON.
   * @return Заголовок
   */
  public static HttpHeaders getJsonHeaders() {
    return getHeaders(MediaType.APPLICATION_JSON);
  }  

  /**
   * Заголовок Content-Type = TEXT_XML.
   * @return Заголовок
   */
  public static HttpHeaders getXmlHeaders() {
    return getHeaders(MediaType.TEXT_XML);
  }  

  /**
   * Заголовок Content-Type = TEXT_PLAIN.
   * @return Заголовок
   */
  public static HttpHeaders getTextHeaders() {
    return getHeaders(MediaType.TEXT_PLAIN);
  }  

  /**
   * Заголовок Content-Type заданный.
   * @param type Тип содержимого
   * @return Заголовок
   */
  public static HttpHeaders getHeaders(MediaType type) {
    // Each call builds a new HttpHeaders, so callers may add headers without affecting one
    // another.
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(type);
    return headers;
  }

}
