package ru.ixravik.delta.foiv.common.utility;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/**
 * Вспомогательные функции работы с JSON.
 */
public class JsonUtil {
  
  private JsonUtil() {
    /* not called */
  }

  /**
   * One mapper is shared by every caller. getMapper exposes it, so any configuration change
   * applies to all JSON produced here.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  /**
   * Сформировать строку JSON по множеству пар имя/значение.
   * @param namevalue Множество пар имя/значение
   * @return Строка JSON
   * @throws JsonProcessingException Ошибка формирования JSON
   */
  public static String genJson(Map<String, String> namevalue) throws JsonProcessingException {
    ObjectNode param = mapper.createObjectNode();
    // Every value is put as a JSON string, and field order follows the map's iteration order.
    namevalue.forEach(param::put);
    return mapper.writeValueAsString(param);  
  }

  public static ObjectMapper getMapper() {
    return mapper;
  }

}
