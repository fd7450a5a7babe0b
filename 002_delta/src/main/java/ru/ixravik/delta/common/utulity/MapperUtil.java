package ru.ixravik.delta.common.utulity;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.ConfigFeature;

/**
 * Util for correct json mapping
 */
public class MapperUtil {
	
	/**
	 * Deserialize and serialize features
	 */
	public static enum Features {
		/**
		 * Each constant pairs a Jackson feature with the state to apply to it.
		 */
		FAIL_ON_UNKNOWN_PROPERTIES_OFF(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false),
		FAIL_ON_NULL_FOR_PRIMITIVES_ON(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true);
		
		ConfigFeature feature;
		boolean onoff;
		
    	private Features(ConfigFeature feature, boolean onoff) {
    		this.feature = feature;
    		this.onoff = onoff;
    	}		
	}
	
	/**
	 * Internal instance of mapper
	 */
	static ObjectMapper mapper = null;
	
	/**
	 * Return common mapper
	 * @return shared ObjectMapper instance
	 */
	public static ObjectMapper getJsonMapper() {
		// Created on the first call and reused by every later call.
		if (mapper == null) {
			mapper = new ObjectMapper();
		}

		return mapper;
	}
	
	/**
	 * Return custom configured mapper
	 * @param features
	 * @return new ObjectMapper with the given features applied
	 */
	public static ObjectMapper getJsonMapper(Features... features) {
		// Always a new mapper, so features never leak into the shared one; with no arguments it
		// has the default configuration.
		ObjectMapper om = new ObjectMapper();
		for (Features feature: features) {
			// The feature's type picks the configure overload; other ConfigFeature kinds are
			// ignored.
			if (feature.feature instanceof DeserializationFeature) om.configure((DeserializationFeature) feature.feature, feature.onoff);
			if (feature.feature instanceof SerializationFeature)   om.configure((SerializationFeature) feature.feature, feature.onoff);
		}
		
		return om;
	}
}
