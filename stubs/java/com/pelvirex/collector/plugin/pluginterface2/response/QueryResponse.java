package com.pelvirex.collector.plugin.pluginterface2.response;

import com.pelvirex.collector.plugin.ParameterType;

import java.util.List;

/**
 * Stands in for the collector's plugin API: a plugin's answer that carries a table, its typed
 * header and its rows.
 */
public class QueryResponse implements DataCollectorResponse {
	private List<HeaderEntry> header;
	private List<List<Object>> data;

	public List<HeaderEntry> getHeader() {
		return header;
	}

	public void setHeader(List<HeaderEntry> header) {
		this.header = header;
	}

	public List<List<Object>> getData() {
		return data;
	}

	public void setData(List<List<Object>> data) {
		this.data = data;
	}

	public static class HeaderEntry {
		private final String name;
		private final ParameterType type;

		public HeaderEntry(String name, ParameterType type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public ParameterType getType() {
			return type;
		}
	}
}
