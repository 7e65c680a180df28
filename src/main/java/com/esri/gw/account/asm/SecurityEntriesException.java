package com.esri.gw.account.asm;

/**
 * A list of security entries that is not made of "access-key secret-key" pairs
 */
public class SecurityEntriesException extends java.lang.Exception {
	private static final long serialVersionUID = 1L;

	public SecurityEntriesException(String entries) {
		super(entries);
	}
}
