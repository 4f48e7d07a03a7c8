// Stand-in for Vignette Portal's com.epicentric.settings.SettingsException (not the product): settings could not be read or stored.
package com.epicentric.settings;

public class SettingsException extends Exception {
	public SettingsException(String message) {
		super(message);
	}

	public SettingsException(Throwable cause) {
		super(cause);
	}
}
