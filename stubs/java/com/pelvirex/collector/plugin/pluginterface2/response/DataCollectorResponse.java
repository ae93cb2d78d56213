package com.pelvirex.collector.plugin.pluginterface2.response;

/**
 * Stands in for the collector's plugin API: what a plugin hands back to the collector host.
 */
public interface DataCollectorResponse {
}
