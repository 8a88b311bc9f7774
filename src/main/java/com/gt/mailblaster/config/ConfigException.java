/*
 * Checked failure for config loading or saving, built from a message or a wrapped cause.
 */
package com.gt.mailblaster.config;

public class ConfigException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(Throwable cause) {
		super(cause);
	}
}
