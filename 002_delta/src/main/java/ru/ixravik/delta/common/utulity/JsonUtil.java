package ru.ixravik.delta.common.utulity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/**
 * Json utility
 */
public class JsonUtil {

    /**
     * Not implimented constructor for util class
     */
    private JsonUtil() {        
    }

    /**
     * Use for all json mapping
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Represent argument in Json String
     * @param namevalue name-value params
     * @return Json String
     */
    public static String genJson(Map<String, String> namevalue) throws JsonProcessingException {
        ObjectNode param = mapper.createObjectNode();
        
        // Entries follow the map's iteration order; a null value becomes JSON null.
        namevalue.forEach((key, value) -> {
           param.put(key, value);
        });
        return mapper.writeValueAsString(param);
    }

    public static String getJson(Object object) throws JsonProcessingException {
    	// Uses the default mapper configuration, with none of the features MapperUtil can apply.
    	return mapper.writeValueAsString(object);
    }
}
