package ru.ixravik.delta.foiv.common.utility;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.ConfigFeature;

public class MapperUtil {
	
	
	/**
	 * Each constant pairs a Jackson feature with the value it is set to.
	 */
	public static enum Features {
		FAIL_ON_UNKNOWN_PROPERTIES_OFF(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false),
		FAIL_ON_NULL_FOR_PRIMITIVES_ON(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true);
		
		ConfigFeature feature;
		boolean onoff;
		Features(ConfigFeature feature, boolean onoff) {
			this.feature = feature;
			this.onoff = onoff;
		}
	}
	
	static ObjectMapper mapper = null;
	/**
	 * Используется дефолтная конфигурация ObjectMapper
	 * @return
	 */
	public static ObjectMapper getJsonMapper() {
		// Created on first use and reused afterwards, always with the default configuration.
		if (mapper == null) {
			mapper = new ObjectMapper();
		}
		return mapper;
	}
	
	/**
	 * Новый ObjectMapper с переопределением настроек сериализации/десериализации json.
	 * Доступные настройки перечислены в {@link Features}
	 * @param features набор настроек, каждая из которых задает признак SerializationFeature или DeserializationFeature и его значение
	 * Пример:
	 *   getJsonMapper(Features.FAIL_ON_UNKNOWN_PROPERTIES_OFF);
	 * @return
	 */
	public static ObjectMapper getJsonMapper(Features ...features) {
		// Returns a new mapper on every call, never the shared one. If the same feature is listed
		// twice, the later entry wins.
		ObjectMapper om = new ObjectMapper();
		for(Features feature : features) {
			if(feature.feature instanceof DeserializationFeature)
				om.configure((DeserializationFeature)feature.feature, feature.onoff);
			if((Object)feature.feature instanceof SerializationFeature)
				om.configure((SerializationFeature)(Object)feature.feature, feature.onoff);
			
		}
		return om;
	}
}
