package com.pelvirex.collector.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the collector's plugin API: what the collector host asks a plugin for, its
 * connection, its query with ${name} placeholders, the plugin's properties and the query's
 * parameters.
 */
public class QueryRequest {
	private String uri;
	private String username;
	private String password;
	private String query;
	private final Map<String, String> pluginProperties = new HashMap<>();
	private final Map<String, String> parameters = new HashMap<>();

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getPluginProperty(String name) {
		return pluginProperties.get(name);
	}

	public void setPluginProperty(String name, String value) {
		pluginProperties.put(name, value);
	}

	public boolean getBooleanPluginProperty(String name, boolean defaultValue) {
		String value = getPluginProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public boolean hasAuthParams() {
		return username != null && !username.isEmpty() && password != null && !password.isEmpty();
	}

	/**
	 * The query with each ${name} replaced by that parameter's value.
	 */
	public String getInterpolatedQuery() {
		String interpolated = query;
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			interpolated = interpolated.replace("${" + parameter.getKey() + "}", parameter.getValue());
		}
		return interpolated;
	}
}
