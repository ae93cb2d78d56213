package com.pelvirex.collector.plugin.pluginterface2;

import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;

/**
 * Stands in for the collector's plugin API: the base of a plugin, created by the collector host
 * with the request it is to answer.
 */
public abstract class MIPlugin {
	private final QueryRequest request;

	public MIPlugin(QueryRequest request) {
		this.request = request;
	}

	public QueryRequest getRequest() {
		return request;
	}

	public abstract DataCollectorResponse getRawData();

	public abstract DataCollectorResponse getDataFromSource();
}
