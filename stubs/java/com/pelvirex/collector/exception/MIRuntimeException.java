package com.pelvirex.collector.exception;

/**
 * Stands in for the collector's plugin API: the error a plugin hands back to the collector.
 */
public class MIRuntimeException extends RuntimeException {
	public MIRuntimeException(String message) {
		super(message);
	}
}
