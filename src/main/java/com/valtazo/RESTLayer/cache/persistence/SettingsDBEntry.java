package com.valtazo.RESTLayer.cache.persistence;

/**
 * One row of the settings table: a key with its two text values.
 */
public class SettingsDBEntry {
	public String key;
	public String value1;
	public String value2;
}
