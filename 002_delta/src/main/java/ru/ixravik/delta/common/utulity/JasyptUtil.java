package ru.ixravik.delta.common.utulity;

import com.ulisesbocchio.jasyptspringboot.encryptor.DefaultLazyEncryptor;

import java.util.Map;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.StandardEnvironment;

import ru.ixravik.delta.common.utulity.exception.CryptException;

/**
 * Encrypts and decrypts with jasypt-spring-boot; encrypted text is stored wrapped as
 * ENC(ciphertext).
 */
public class JasyptUtil {
	/**
	 * Prop section for jasypt  
	 * @see com.ulisesbocchio.jasyptspringboot.properties.JasyptEncryptionConfigurationProperties 
	 */
	private static final Environment env = new StandardEnvironment();
	private static final String JASYPT = "jasypt";
	private static final String ENCRYPTOR = "encryptor";
	private static final String PWD = "password";

	/**
	 * Internal name (for use string value).
	 */
	private static final String DELTA_KO = "delta-ko";

	/**
	 * Internal id (for use string value).
	 */
	private static final String DELTA_ID = "<jasypt-password-id>";

	static {
		// The cast holds because env is always created as a StandardEnvironment.
		MutablePropertySources sources = ((StandardEnvironment) env).getPropertySources();
		// Builds the key "jasypt.encryptor.password"; its value joins the two constants with "+".
		MapPropertySource propertySource = new MapPropertySource(JASYPT, Map.of(String.format("%s.%s.%s", JASYPT, ENCRYPTOR, PWD), String.format("%s+%s", DELTA_KO, DELTA_ID)));
		// addFirst gives this source precedence over every other source in env.
		sources.addFirst(propertySource);
	}

	private static final String ENC_VALUE_PREFIX = "ENC(";
	private static final String ENC_VALUE_SUFFIX = ")";
	private static DefaultLazyEncryptor encryptor;
	private static Environment environment;

	/**
	 * Not implimented constructor for util class
	 */
	private JasyptUtil() {
	}

	/**
	 * Validate encripted format of string.
	 * @param value
	 * @return true if string is encrypted.
	 */
	public static boolean isEncrypted(final String value) {
		if (value == null) return false;
		String trimValue = value.trim();
		// The check runs on trimmed text, so " ENC(x) " counts as encrypted, and so does "ENC()".
		return trimValue.startsWith(JasyptUtil.ENC_VALUE_PREFIX) && trimValue.endsWith(JasyptUtil.ENC_VALUE_SUFFIX);
	}

	/**
	 * Return a text value from the wrap.
	 * @param value
	 * @return text value without wrap.
	 */
	public static String getEncryptedValue(final String value) {
		String trimValue = value.trim();
		if (isEncrypted(trimValue)) {
			// Strips 4 leading and 1 trailing characters, e.g. "ENC(abc)" becomes "abc". value
			// must not be null.
			return trimValue.substring(ENC_VALUE_PREFIX.length(), trimValue.length() - JasyptUtil.ENC_VALUE_SUFFIX.length());
		}

		// Text that is not wrapped comes back as given, untrimmed.
		return value;
	}

	/**
	 * Encrypted value using env props.
	 * @param env
	 * @param value
	 * @return value in wrap, or null if value is null.
	 * @throws CryptException
	 */
	public static String encrypt(final Environment env, final String value) throws CryptException {
		if (value == null) return null;
		String trimValue = value.trim();
		// Blank or already wrapped input is returned unchanged, so encrypting twice never
		// double-wraps.
		if (trimValue.isEmpty() || isEncrypted(trimValue)) return value;

		try {
			// The trimmed text is encrypted, so surrounding whitespace does not survive a round
			// trip.
			return ENC_VALUE_PREFIX + getEncryptor(env).encrypt(trimValue) + ENC_VALUE_SUFFIX;
		} catch (Throwable e) {
			// Any Throwable, Errors included, surfaces as CryptException carrying only its
			// message.
			throw new CryptException(String.format("Ошибка шифрования: %s", e.getMessage()));
		}
	}

	/**
	 * Decrypted value using env props.
	 * @param env
	 * @param value value in wrap.
	 * @return decrypted value, or if value is null return null.
	 * @throws CryptException
	 */
	public static String decrypt(final Environment env, final String value) throws CryptException {
		if (value == null) return null;
		String trimValue = value.trim();
		// Values not in ENC(...) form pass through as plain text.
		if (isEncrypted(trimValue))
			try {
				return getEncryptor(env).decrypt(getEncryptedValue(trimValue));
			} catch (Throwable e) {
				throw new CryptException(String.format("Ошибка шифрования: %s", e.getMessage() == null ? "неизвестно" : e.getMessage()));
			}

		return value;
	}

	private static synchronized DefaultLazyEncryptor getEncryptor(Environment env) {
		// The encryptor is rebuilt whenever a different Environment instance (compared by
		// reference) is passed. Alternating between environments recreates it on every call.
		if (encryptor == null || environment != env) {
			environment = env;
			encryptor = new DefaultLazyEncryptor((ConfigurableEnvironment) environment);
		}

		return encryptor;
	}

	/**
	 * Encrypted value using default env props.
	 * @param value
	 * @return value in wrap, or null if value is null.
	 * @throws CryptException
	 */
	public static String encrypt(String value) throws CryptException {
		if (value == null) return null;
		String trimValue = value.trim();
		if (trimValue.isEmpty() || isEncrypted(trimValue)) return value;

		try {
			// Uses the class's own env, where the password source was added first.
			return ENC_VALUE_PREFIX + getEncryptor(env).encrypt(trimValue) + ENC_VALUE_SUFFIX;
		} catch (Throwable e) {
			throw new CryptException(String.format("Ошибка шифрования: %s", e.getMessage()));
		}
	}

	/**
	 * Decrypted value using default env props.
	 * @param value value in wrap.
	 * @return decrypted value, or if value is null return null.
	 * @throws CryptException
	 */
	public static String decrypt(String value) throws CryptException {
		if (value == null) return null;
		String trimValue = value.trim();
		if (isEncrypted(trimValue))
			try {
				return getEncryptor(env).decrypt(getEncryptedValue(trimValue));
			} catch (Throwable e) {
				throw new CryptException(String.format("Ошибка шифрования: %s", e.getMessage() == null ? "неизвестно" : e.getMessage()));
			}

		return value;
	}

	private static DefaultLazyEncryptor getEncryptor() {
		return new DefaultLazyEncryptor((ConfigurableEnvironment) environment);
	}
}
