package com.pelvirex.collector;

import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.olap.OlapPlugin;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;

import java.util.List;
import java.util.StringJoiner;

/**
 * Stands in for the collector host, which is not here: builds a QueryRequest from the command line,
 * creates the plugin with it as the host does, and prints what the plugin answers.
 * Usage: CollectorExample uri mdx [name=value ...] [param.name=value ...]
 */
public class CollectorExample {
	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("Usage: CollectorExample <uri> <mdx> [name=value ...] [param.name=value ...]");
			System.exit(2);
		}
		DataCollectorResponse response = new OlapPlugin(request(args)).getDataFromSource();
		if (response instanceof StatusResponse) {
			System.out.println(((StatusResponse) response).getException().getMessage());
			return;
		}
		QueryResponse table = (QueryResponse) response;
		StringJoiner header = new StringJoiner("\t");
		for (QueryResponse.HeaderEntry entry : table.getHeader()) {
			header.add(entry.getName() + " (" + entry.getType() + ")");
		}
		System.out.println(header);
		for (List<Object> row : table.getData()) {
			StringJoiner line = new StringJoiner("\t");
			row.forEach(value -> line.add(String.valueOf(value)));
			System.out.println(line);
		}
	}

	/**
	 * The request that the command line asks for: uri, mdx, then name=value plugin properties and
	 * param.name=value query parameters.
	 */
	public static QueryRequest request(String... args) {
		QueryRequest request = new QueryRequest();
		request.setUri(args[0]);
		request.setQuery(args[1]);
		for (int i = 2; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			String value = pair.length > 1 ? pair[1] : "";
			if (pair[0].startsWith("param.")) {
				request.setParameter(pair[0].substring("param.".length()), value);
			} else {
				request.setPluginProperty(pair[0], value);
			}
		}
		return request;
	}
}
