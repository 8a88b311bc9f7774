/*
 * Contract for a config that loads from and saves to a file, failing with ConfigException.
 */
package com.gt.mailblaster.config;

import java.io.File;

public abstract class AbstractConfig {
	public abstract void loadFrom(File fConfig) throws ConfigException;
	public abstract void saveTo(File fConfig) throws ConfigException;
}
