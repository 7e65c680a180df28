/*
 * Checked exception for signing failures, carrying the NoSuchAlgorithmException that caused them.
 */
package com.esri.gw.account.asm;

import java.security.NoSuchAlgorithmException;

/**
 * Signature exceptions
 */
public class SignatureException extends java.lang.Exception {
	private static final long serialVersionUID = 1L;
	
	public SignatureException(String msg, NoSuchAlgorithmException  e){
		super(msg, e);
	}
}
