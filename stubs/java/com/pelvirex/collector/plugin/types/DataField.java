package com.pelvirex.collector.plugin.types;

import com.pelvirex.collector.plugin.ParameterType;

/**
 * Stands in for the collector's plugin API: a value parsed as the type it was found to have.
 */
public class DataField {
	private final ParameterType type;
	private final Object object;

	DataField(ParameterType type, Object object) {
		this.type = type;
		this.object = object;
	}

	public ParameterType getType() {
		return type;
	}

	public Object getObject() {
		return object;
	}
}
