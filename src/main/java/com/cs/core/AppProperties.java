package com.cs.core;

/**
 * Application settings, read from the system properties.
 */
public class AppProperties {

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = System.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
