package org.talend.crypto.common.exception;

/**
 * Stand-in for the engine's crypto library: thrown where data cannot be decrypted.
 */
public class WrongArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public WrongArgumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
