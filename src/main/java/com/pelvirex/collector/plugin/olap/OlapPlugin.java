/*
 * Adapts the OLAP client to the plugin interface. Each data request runs the stored request
 * through an OlapPluginClient and converts the returned older-style QueryResponse into the newer
 * response types. A non-empty error string becomes a StatusResponse; otherwise header entries are
 * copied by name and type, and the data rows are handed over as they are.
 */
package com.pelvirex.collector.plugin.olap;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin("olap")
public class OlapPlugin extends MIPlugin {
	private static final Logger logger = LoggerFactory.getLogger(OlapPlugin.class);

	
	/**
	 * Created once per plugin instance; the client has no instance fields, so it keeps nothing
	 * between queries.
	 */
	private final OlapPluginClient client;
	
	public OlapPlugin(QueryRequest request) {
		super(request);
		client = new OlapPluginClient();
	}

	@Override
	public DataCollectorResponse getRawData() {
		QueryResponse response = client.executeQuery(getRequest());
		return moveResponseToNewFormat(response);
	}

	@Override
	public DataCollectorResponse getDataFromSource() {
		// Same as getRawData; both query the server again on every call.
		return getRawData();
	}

	private DataCollectorResponse moveResponseToNewFormat(QueryResponse response) {
		// An empty error string counts as success, the same as null.
		if(response.getError() != null && !response.getError().isEmpty()){
			return new StatusResponse(new MIRuntimeException(response.getError()));
		} else{
			com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse queryResponse = new com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse();
			queryResponse.setHeader(toNewHeader(response.getHeader()));
			queryResponse.setData(response.getData());
			return queryResponse;
		}
	}

	private List<com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse.HeaderEntry> toNewHeader(List<QueryResponse.HeaderEntry> header) {
		List<com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse.HeaderEntry> headerEntries = new ArrayList<>();
		for(QueryResponse.HeaderEntry entry: header){
			// Only the name and type carry over to each new entry.
			headerEntries.add(new com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse.HeaderEntry(entry.getName(), entry.getType()));
		}
		return headerEntries;
	}

	
}
