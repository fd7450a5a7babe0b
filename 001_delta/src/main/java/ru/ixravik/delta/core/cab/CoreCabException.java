package ru.ixravik.delta.core.cab;

/**
 * Checked exception that CabHelper uses to wrap IOException and CabException.
 */
public class CoreCabException extends Exception {

	/**
	 * Changing this value breaks deserialization of previously serialized instances.
	 */
	private static final long serialVersionUID = -461553958584695438L;
	
	/**
	 * Создает CoreCabException с указанным сообщением.
	 * @param msg - строка сообщения об ошибке
	 */
	public CoreCabException(String msg) {
		super(msg);
	}
	
	
	/**
	 * Создает CoreCabException с указанным сообщением и перехваченной ошибкой (инкапсулирует ошибку в CoreCabException). 
	 * @param msg - строка сообщения об ошибке
	 * @param t - перехваченная ошибка
	 */
	public CoreCabException(String msg, Throwable t) {
		super(msg, t);
	}
	
	/**
	 * Создает CoreCabException c перехваченной ошибкой (инкапсулирует ошибку в CoreCabException). 
	 * @param t - перехваченная ошибка
	 */
	public CoreCabException(Throwable t) {
		super(t);
	}
}
