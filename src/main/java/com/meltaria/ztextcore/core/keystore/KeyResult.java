/*
 * Carries the KeyStatus of a key operation, fixed at construction, plus a message accessor.
 */
package com.meltaria.ztextcore.core.keystore;

public final class KeyResult {

	private final KeyStatus status;
	
	private String message;
	
	public KeyResult(KeyStatus status) {
		this.status = status;
		this.error = null;
	}
	
	private final Exception error;
	
	public final KeyStatus getStatus() {
		return status;
	}
	
	public final String getMessage() {
		return message;
	}
	
	
}
