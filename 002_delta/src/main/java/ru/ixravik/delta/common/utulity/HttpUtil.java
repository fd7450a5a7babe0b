package ru.ixravik.delta.common.utulity;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Generation frequently used HttpHeaders.
 */
public class HttpUtil {
	/**
	 * Values are sent by name, so the header carries the lowercase text "success", "warning" or
	 * "error". Renaming a constant changes what clients receive.
	 */
	public enum Status {
		success,
		warning,
		error
	}

	/**
	 * Return new HTTP Headers for JSON.
	 * @return new HttpHeaders.
	 */
	public static HttpHeaders getJsonHeaders() {
		return getHeadersWithMediaType(MediaType.APPLICATION_JSON);
	}

	/**
	 * Return new HTTP Headers for JSON with Status.
	 * @param status Type of status<ul>
	 * <li> success
	 * <li> warning
	 * <li> error
	 * </ul>
	 * @return new HttpHeaders with the appropriate status for JSON.
	 */
	public static HttpHeaders getJsonHeaders(final Status status) {
		HttpHeaders headers = getJsonHeaders();
		// set replaces any earlier value, so the response carries exactly one status.
		headers.set(DELTA_STATUS, status.name());

		return headers;
	}

	/**
	 * Return a new HTTP Headers for XML.
	 * @return new HttpHeaders for XML.
	 */
	public static HttpHeaders getXmlHeaders() {
		return getHeadersWithMediaType(MediaType.TEXT_XML);
	}

	/**
	 * Return a new HTTP Headers for XML with Status.
	 * @param status Type of status<ul>
	 * <li> success
	 * <li> warning
	 * <li> error
	 * </ul>
	 * @return new HttpHeaders with the appropriate status for XML.
	 */
	public static HttpHeaders getXmlHeaders(final Status status) {
		HttpHeaders headers = getXmlHeaders();
		headers.set(DELTA_STATUS, status.name());

		return headers;
	}

	/**
	 * Return a new HTTP Headers for Text.
	 * @return new HttpHeaders for Text.
	 */
	public static HttpHeaders getTextHeaders() {
		return getHeadersWithMediaType(MediaType.TEXT_PLAIN);
	}

	/**
	 * Return a new HTTP Headers for Text with Status.
	 * @param status Type of status<ul>
	 * <li> success
	 * <li> warning
	 * <li> error
	 * </ul>
	 * @return new HttpHeaders with the appropriate status for Text.
	 */
	public static HttpHeaders getTextHeaders(final Status status) {
		HttpHeaders headers = getTextHeaders();
		headers.set(DELTA_STATUS, status.name());

		return headers;
	}

	/**
	 * Get new HTTP Headers with passed MediaType.
	 * @param type MediaType
	 * @return HTTP Headers with media type.
	 */
	public static HttpHeaders getHeadersWithMediaType(final MediaType type) {
		// Each call builds a new HttpHeaders, so callers may add to the result without touching
		// headers returned elsewhere.
		HttpHeaders headers = new HttpHeaders();

		headers.setContentType(type);

		return headers;
	}

	/**
	 * Get new HTTP Headers with passed ContentDisposition.
	 * @param contentDisposition
	 * @return HTTP Headers with ContentDisposition.
	 */
	public static HttpHeaders getHeadersWithContentDisposition(final ContentDisposition contentDisposition) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentDisposition(contentDisposition);
		return headers;
	}

	/**
	 * Get value from HTTP Headers by attr (first if list).
	 * @param headers
	 * @param attr
	 * @return value for attr or null
	 */
	public static String getHeadersAttr(final HttpHeaders headers, final String attr) {
		// When the header repeats, only its first value is returned; when it is absent, null is
		// returned.
		return headers.getFirst(attr);
	}
	
	/**
	 * Set value in HTTP Headers for attr.
	 * @param headers
	 * @param attr
	 * @param value
	 */
	public static void setHeadersAttr(final HttpHeaders headers, final String attr, final String value) {
		// Replaces every existing value for attr rather than appending another one.
		headers.set(attr, value);
	}

	/**
	 * Return Filename from HTTP header (if attachment mode).
	 * @param headers HTTP headers
	 * @return Filename or null
	 */
	public static String getHeadersAttachFilename(final HttpHeaders headers) {
		ContentDisposition cd = headers.getContentDisposition();
		// Only an attachment disposition yields a filename; an inline disposition returns null
		// even if it names a file.
		if (!cd.isAttachment()) return null;

		return cd.getFilename();
	}

	/**
	 * The one custom header name used by all the status variants above.
	 */
	private static final String DELTA_STATUS = "X-cbr-delta-status";

	/**
	 * Not implimented constructor for util class
	 */
	private HttpUtil() {
	}
}
