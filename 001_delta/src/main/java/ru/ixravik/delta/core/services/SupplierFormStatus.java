/*
 * Supplies whether one form, identified by code, date and bik, currently has GREEN status in
 * FormService.
 */
package ru.ixravik.delta.core.services;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.core.data.FormStatus;

public class SupplierFormStatus implements Supplier<Boolean> {
	private static final Logger log = LoggerFactory.getLogger(SupplierFormStatus.class);

	private final String code;
	private final String date;
	private final String bik;
	private final FormService formService;

	@Override
	public Boolean get() {
		try {
			return formService.getStatus(code, date, bik) == FormStatus.GREEN;
		} catch (Exception e) {
			// An exception from getStatus is logged and counts as not green instead of
			// propagating.
			log.error(e.getMessage());
			return Boolean.FALSE;
		}
	}

	SupplierFormStatus(final String code, final String date, final String bik, final FormService formService) {
		this.code = code;
		this.date = date;
		this.bik = bik;
		this.formService = formService;
	}
}
