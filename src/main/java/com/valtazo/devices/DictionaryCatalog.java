/*
 * Adapts a Dictionary to ICatalog. require is a plain lookup by id and returns null when the id is
 * absent.
 */
package com.valtazo.devices;

import java.util.Dictionary;

public class DictionaryCatalog implements ICatalog {
	private final Dictionary<String, Object> mComponents;

	public DictionaryCatalog(Dictionary<String, Object> components) {
		mComponents = components;
	}

	@Override
	public Object require(String id) {
		return mComponents.get(id);
	}
}
