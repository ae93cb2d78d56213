package com.pelvirex.collector.plugin.pluginterface2.response;

/**
 * Stands in for the collector's plugin API: a plugin's answer that carries its error.
 */
public class StatusResponse implements DataCollectorResponse {
	private final Exception exception;

	public StatusResponse(Exception exception) {
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}
}
