package ru.ixravik.delta.foiv.common.utility;

import java.time.LocalDateTime;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Инструмент для работы с токеном, предоставляемым сервисом аутентификации
 */
public class DeltaTokenUtil {

    private static final Logger log = LoggerFactory.getLogger(DeltaTokenUtil.class);

    static final String DELTA_TOKEN = "X-Delta-Token";    
    
    private DeltaTokenUtil() {
    }    

	/**
	 * @return Наименование заголовка {@code {@value #DELTA_TOKEN}}
	 */
	public static String getDeltaTokenName() {
		return DELTA_TOKEN;
	}

	/**
	 * Декодирование JSONObject из WEB-токена
	 * @param base64 Строка в кодировке base64
	 * @return JSON-объект или null при ошибке декодирования
	 */
	public static JSONObject getDeltaToken(String base64)  {
		JSONObject token;
		try {
			// This uses the standard Base64 alphabet, not the URL-safe one, so '-' and '_' raise
			// IllegalArgumentException. Both conversions use the platform default charset. A null
			// argument throws NullPointerException, which is not caught here.
			final String decodedString = new String(Base64.getDecoder().decode(base64.getBytes()));
			// The decoded text must be a JSON object. An array or other text throws JSONException.
			token = new JSONObject(decodedString);
		} catch (IllegalArgumentException | JSONException e) {
			log.error("DeltaTokenUtil get token: {}", e.getMessage());
			return null;
		}
		return token;
	}

	/**
	 * Извлекает 'validity' из JSONObject
	 * @param token JSONObject
	 * @return LocalDateTime или null в случае пробем
	 */
	public static LocalDateTime getValidityDate(JSONObject token) {
		// optJSONArray returns null both when "validity" is absent and when it is not an array.
		JSONArray ldt = token.optJSONArray("validity");
		if (ldt == null) {
			log.warn("DeltaTokenUtil get validity: null");
			return null;
		} 
		// The elements follow the order of LocalDateTime.of: year, month, day, hour, minute,
		// second, nanosecond.
		if (ldt.length() != 7) {
			log.error("DeltaTokenUtil get validity: invalid len {}", ldt.length());
			return null;
		} 
		try {
			// Only JSONException becomes null. Values outside the date ranges make
			// LocalDateTime.of throw DateTimeException to the caller.
			return LocalDateTime.of(ldt.getInt(0), ldt.getInt(1), ldt.getInt(2), ldt.getInt(3), ldt.getInt(4), ldt.getInt(5), ldt.getInt(6));			
		} catch (JSONException e) {
			return null;
		}
	}
	
    /**
      * - Оборачивает DELTA-токен в {@link HttpEntity} с заголовком {@link #DELTA_TOKEN}.
	 * <p/>{@code HttpEntity<Void>}
	 * @param token DELTA-токен
	 * @return HttpEntity
	 */
	public static HttpEntity<Void> getHttpEntityWithDeltaToken(String token) {
		// The entity has no body, only the token header.
		return new HttpEntity<>(getHttpHeadersWithDeltaToken(token)); 
	}

	/**
	 * @param token DELTA-токен
	 * @param mediaType Формат содержимого
	 * @return HttpEntity оборачивающий DELTA-токен
	 */
	public static HttpEntity<Void> getHttpEntityWithDeltaToken(String token, MediaType mediaType) {
		return new HttpEntity<>(getHttpHeadersWithDeltaToken(token, mediaType)); 
	}
	
	/**
	 * Новый HttpHeaders обернутый в Delta-token
	 * @param token Delta-token
	 * @return HttpHeaders
	 */
	public static HttpHeaders getHttpHeadersWithDeltaToken(String token) {
		final HttpHeaders headers = new HttpHeaders();
		// set replaces any value already under this name. Each call builds new headers, so nothing
		// is shared between requests.
		headers.set(DELTA_TOKEN, token);
		return headers;
	}
	
	/**
	 * Новый HttpHeaders обернутый в Delta-token с ContentType
	 * @param token Delta-token
	 * @param mediaType Формат содержимого
	 * @return HttpHeaders
	 */
	public static HttpHeaders getHttpHeadersWithDeltaToken(String token, MediaType mediaType) {
		final HttpHeaders headers = new HttpHeaders();
		headers.set(DELTA_TOKEN, token);
		headers.setContentType(mediaType);
		return headers;
	}	


}
