package com.pelvirex.collector.plugin;

/**
 * Stands in for the collector's plugin API: the type of a column or of a query parameter.
 */
public enum ParameterType {
	TEXT, INTEGER, DECIMAL, DATE
}
