package com.pelvirex.collector.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the collector's plugin API: a plugin's table, typed header and rows, or its error.
 */
public class QueryResponse {
	private final List<HeaderEntry> header = new ArrayList<>();
	private List<List<Object>> data = new ArrayList<>();
	private String error;

	public QueryResponse() {
	}

	public QueryResponse(Throwable error) {
		this.error = error.getMessage() != null ? error.getMessage() : error.toString();
	}

	public String getError() {
		return error;
	}

	public void addHeaderColumn(String name, ParameterType type) {
		header.add(new HeaderEntry(name, type));
	}

	public List<HeaderEntry> getHeader() {
		return header;
	}

	public HeaderEntry getHeader(int index) {
		return header.get(index);
	}

	public List<List<Object>> getData() {
		return data;
	}

	public void setData(List<List<Object>> data) {
		this.data = data;
	}

	public static class HeaderEntry {
		private final String name;
		private ParameterType type;

		HeaderEntry(String name, ParameterType type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public ParameterType getType() {
			return type;
		}

		public void setType(ParameterType type) {
			this.type = type;
		}
	}
}
