/*
 * Runs Jetty with Mondrian's XMLA servlet at /xmla over an in-memory H2 database filled from
 * sales.sql, for the tests or standalone through main. The constructor binds the port first,
 * because the real port names the database and fills ${uri} in the data-source config.
 */
package com.pelvirex.collector.plugin.olap;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import mondrian.xmla.impl.MondrianXmlaServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The sample OLAP server that the plugin talks to: Mondrian serving the Sales cube over XMLA at
 * /xmla, on an in-memory H2 database seeded from sales.sql.
 */
public class SampleOlapServer {
	private final Server server = new Server();
	private final ServerConnector connector = new ServerConnector(server);
	// The in-memory database lives as long as a connection to it is open.
	private final Connection database;

	public SampleOlapServer(int port) throws Exception {
		connector.setPort(port);
		// Opening before start binds the port now, so getLocalPort already returns the chosen port
		// when 0 was asked for.
		connector.open();
		server.addConnector(connector);
		// Putting the port in the database name gives each server in one JVM its own database.
		String jdbc = "jdbc:h2:mem:sales" + connector.getLocalPort();
		database = DriverManager.getConnection(jdbc);
		database.createStatement().execute("RUNSCRIPT FROM 'classpath:/sales.sql'");

		String dataSources;
		try (InputStream in = SampleOlapServer.class.getResourceAsStream("/datasources.xml")) {
			dataSources = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Fills the ${uri}, ${jdbc} and ${schema} placeholders of datasources.xml and writes the
		// result to a temp file that is deleted when the JVM exits.
		Path config = Files.createTempFile("datasources", ".xml");
		config.toFile().deleteOnExit();
		Files.writeString(config, dataSources.replace("${uri}", getUri()).replace("${jdbc}", jdbc)
				.replace("${schema}", SampleOlapServer.class.getResource("/sales-schema.xml").toString()));

		ServletContextHandler context = new ServletContextHandler();
		ServletHolder xmla = context.addServlet(MondrianXmlaServlet.class, "/xmla");
		xmla.setInitParameter("DataSourcesConfig", config.toUri().toString());
		server.setHandler(context);
		server.start();
	}

	public String getUri() {
		return "http://localhost:" + connector.getLocalPort() + "/xmla";
	}

	public void stop() throws Exception {
		// Jetty stops before the connection closes, so no query runs against a database that is
		// being dropped.
		server.stop();
		database.close();
	}

	public static void main(String[] args) throws Exception {
		// Without an argument the server uses port 8080, and join blocks until it stops.
		SampleOlapServer sample = new SampleOlapServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Sample OLAP server at " + sample.getUri());
		sample.server.join();
	}
}
