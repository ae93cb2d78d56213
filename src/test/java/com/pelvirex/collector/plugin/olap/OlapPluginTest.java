/*
 * Runs OlapPlugin end to end against a SampleOlapServer that is started once for the class on a
 * free port, with each request built by CollectorExample.request. The tests check the typed header
 * and rows of a table, that server, network and parsing failures come back as StatusResponse
 * messages, and that missing or bad URIs and catalogs throw IllegalArgumentException. The helpers
 * table and error unwrap the two kinds of answer. The helpers answering and closedPortUri supply a
 * local HTTP server with a fixed reply and a URI on a port where nothing listens.
 */
package com.pelvirex.collector.plugin.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvirex.collector.CollectorExample;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OlapPluginTest {
	private static final String BY_REGION = "SELECT {[Measures].[Amount], [Measures].[Units]} ON COLUMNS, [Region].[Region].Members ON ROWS FROM [Sales]";
	/**
	 * CrossJoin on rows gives two label columns, Region and Year, so 2 regions by 2 years make 4
	 * rows, and index 3 is South 2025.
	 */
	private static final String BY_REGION_AND_YEAR = "SELECT {[Measures].[Amount]} ON COLUMNS, CrossJoin([Region].[Region].Members, [Year].[Year].Members) ON ROWS FROM [Sales]";

	/**
	 * Shared by every test: it is created in startServer and stopped in stopServer.
	 */
	private static SampleOlapServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the connector choose a free port, and getUri reports the one it chose.
		server = new SampleOlapServer(0);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	/** A request for the Sales catalog, with extra arguments as CollectorExample takes them. */
	private static QueryRequest request(String uri, String mdx, String... pairs) {
		// The first three slots are the URI, the MDX and catalog=Sales, and the pairs follow. A
		// later catalog= pair replaces the catalog, as requestIsCheckedFirst does to send an empty
		// one.
		String[] args = new String[pairs.length + 3];
		args[0] = uri;
		args[1] = mdx;
		args[2] = "catalog=Sales";
		System.arraycopy(pairs, 0, args, 3, pairs.length);
		return CollectorExample.request(args);
	}

	private static QueryResponse table(QueryRequest request) {
		// A StatusResponse becomes an AssertionError with the plugin's exception as its cause, so
		// a failed query shows the server's error instead of a ClassCastException.
		DataCollectorResponse response = new OlapPlugin(request).getDataFromSource();
		if (response instanceof StatusResponse) {
			throw new AssertionError("error instead of a table", ((StatusResponse) response).getException());
		}
		return (QueryResponse) response;
	}

	private static String error(QueryRequest request) {
		// The cast is unchecked, so a test that expects an error but gets a table fails with a
		// ClassCastException.
		return ((StatusResponse) new OlapPlugin(request).getDataFromSource()).getException().getMessage();
	}

	private static String header(QueryResponse response) {
		// Formats the header as "Name TYPE" pairs joined by commas, for example "Region TEXT,
		// Amount DECIMAL".
		return response.getHeader().stream().map(entry -> entry.getName() + " " + entry.getType()).collect(Collectors.joining(", "));
	}

	/** A server that answers every POST with the given body. */
	private static HttpServer answering(String body) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		http.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			// A length of -1 tells HttpServer that no body follows; 0 would mean chunked encoding.
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		http.start();
		return http;
	}

	private static String closedPortUri() throws IOException {
		// The socket is closed when the try block ends, so the returned URI names a port with
		// nothing listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://localhost:" + socket.getLocalPort() + "/xmla";
		}
	}

	@Test
	void queryReturnsTheTable() {
		QueryResponse response = table(request(server.getUri(), BY_REGION));

		assertEquals("Region TEXT, Amount DECIMAL, Units DECIMAL", header(response));
		// North's Amount of 300.75 is the sum of its two years in the cross-joined query below,
		// 150.5 + 150.25. South's 200.75 is 80.0 + 120.75.
		assertEquals(List.of(List.of("North", 300.75, 30.0), List.of("South", 200.75, 20.0)), response.getData());

		QueryResponse crossJoined = table(request(server.getUri(),
				"SELECT CrossJoin({[Measures].[Amount]}, [Year].[Year].Members) ON COLUMNS, [Region].[Region].Members ON ROWS FROM [Sales]"));
		// A cross-joined column is named by joining its member captions with a space, so Amount
		// and 2024 give "Amount 2024".
		assertEquals("Region TEXT, Amount 2024 DECIMAL, Amount 2025 DECIMAL", header(crossJoined));
		assertEquals(List.of(List.of("North", 150.5, 150.25), List.of("South", 80.0, 120.75)), crossJoined.getData());
	}

	@Test
	void rowLabelsGetTheirTypes() {
		QueryResponse inferred = table(request(server.getUri(), BY_REGION_AND_YEAR));
		// With inference on, the label "2024" becomes INTEGER and is held as the Long 2024L. With
		// typeInference=false it stays TEXT "2024", while measures stay DECIMAL either way.
		assertEquals("Region TEXT, Year INTEGER, Amount DECIMAL", header(inferred));
		assertEquals(List.of("North", 2024L, 150.5), inferred.getData().get(0));
		assertEquals(List.of("South", 2025L, 120.75), inferred.getData().get(3));

		QueryResponse text = table(request(server.getUri(), BY_REGION_AND_YEAR, "typeInference=false"));
		assertEquals("Region TEXT, Year TEXT, Amount DECIMAL", header(text));
		assertEquals(List.of("North", "2024", 150.5), text.getData().get(0));
	}

	@Test
	void queryParametersAreBound() {
		QueryResponse response = table(request(server.getUri(),
				"SELECT {[Measures].[Amount], [Measures].[Units]} ON COLUMNS, {[Region].[${region}]} ON ROWS FROM [Sales]", "param.region=South"));

		assertEquals(List.of(List.of("South", 200.75, 20.0)), response.getData());
	}

	@Test
	void failuresComeBackAsStatusResponses() throws IOException {
		assertEquals("Code:00HSBD01; Description:The Mondrian XML: Mondrian Error:MDX cube 'Nope' not found",
				error(request(server.getUri(), BY_REGION.replace("[Sales]", "[Nope]"))));

		// Nothing listens on the closed port, so the connection error message comes back
		// unchanged.
		assertEquals("Connection refused", error(request(closedPortUri(), BY_REGION)));

		// An empty 200 reply makes XML parsing fail, and the plugin appends the URI to the
		// parser's message.
		HttpServer empty = answering("");
		try {
			String uri = "http://localhost:" + empty.getAddress().getPort() + "/xmla";
			String message = error(request(uri, BY_REGION));
			assertTrue(message.contains("Premature end of file"), message);
			assertTrue(message.endsWith(". Please verify URI " + uri), message);
		} finally {
			empty.stop(0);
		}

		// A query with only a column axis has no rows, and the plugin rejects it.
		assertEquals("OLAP query did not return a 2D array",
				error(request(server.getUri(), "SELECT {[Measures].[Amount]} ON COLUMNS FROM [Sales]")));
	}

	@Test
	void requestIsCheckedFirst() throws IOException {
		// A null URI is thrown rather than returned as a StatusResponse, so the check runs before
		// any request is sent.
		IllegalArgumentException noUri = assertThrows(IllegalArgumentException.class, () -> table(request(null, BY_REGION)));
		assertEquals("URI parameter needed. Current URI is null or empty", noUri.getMessage());

		// An empty request URI falls back to the uri plugin property, and the query returns the
		// two region rows.
		assertEquals(2, table(request("", BY_REGION, "uri=" + server.getUri())).getData().size());

		IllegalArgumentException malformed = assertThrows(IllegalArgumentException.class, () -> table(request("nope://olap", BY_REGION)));
		assertEquals("URI parameter needed. Current URI is malformed", malformed.getMessage());

		// The faultactor of this SOAP fault marks the server type for which the plugin requires a
		// catalog, so the empty catalog passed below makes it throw.
		HttpServer essbase = answering("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>empty</faultstring><faultactor>Oracle Essbase</faultactor>"
				+ "</SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		try {
			QueryRequest noCatalog = request("http://localhost:" + essbase.getAddress().getPort() + "/xmla", BY_REGION, "catalog=");
			IllegalArgumentException catalog = assertThrows(IllegalArgumentException.class, () -> table(noCatalog));
			assertEquals("Catalog parameter needed for conection to Essbase. Please check your parameters", catalog.getMessage());
		} finally {
			essbase.stop(0);
		}
	}

	@Test
	void serverIsNamed() throws IOException {
		// An unreachable server is reported as UNKNOWN instead of raising an exception.
		assertEquals(OLAPServerType.MONDRIAN, OLAPServerType.getOLAPServerType(server.getUri(), "", ""));
		assertEquals(OLAPServerType.UNKNOWN, OLAPServerType.getOLAPServerType(closedPortUri(), "", ""));
	}
}
