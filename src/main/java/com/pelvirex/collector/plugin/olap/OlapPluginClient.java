/*
 * Runs an MDX query against an XMLA OLAP server through olap4j and turns the two-axis result into
 * a table of typed rows. executeQuery first calls validate, which fills the request's URI and
 * credentials from plugin properties, probes the server type and enforces Essbase's catalog
 * requirement. It then builds a jdbc:xmla connection string, opens a connection, executes the
 * query and converts the cell set. Row-axis members become leading label columns and column-axis
 * positions become numeric value columns, with header types adjusted as rows are read. Server
 * errors are reduced to a code and description taken from the SOAP fault in the exception message,
 * parsed as XML for Microsoft providers and found by string search for others.
 */
package com.pelvirex.collector.plugin.olap;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.collector.plugin.types.DataField;
import com.pelvirex.collector.plugin.types.DataFieldFactory;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.OlapStatement;
import org.olap4j.Position;
import org.olap4j.layout.RectangularCellSetFormatter;
import org.olap4j.metadata.Database;
import org.olap4j.metadata.Member;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Plugin("olap")
public class OlapPluginClient {
	/**
	 * Markers bounding the fault XML that extractSOAPXmlText cuts out of a non-Microsoft error
	 * message.
	 */
	private static final String SOAP_XML_EXCEPTION_START = "<SOAP-ENV:Fault>";
	
	private static final String SOAP_XML_EXCEPTION_END   = "</SOAP-ENV:Fault>";
	
	/**
	 * Axis ordinals in the cell set; cell coordinates are given as (column, row).
	 */
	private static final int COLUMNS = 0;
	private static final int ROWS = 1;
		
	/**
	 * Keys written into the connection string, paired by position in buildConnectionString with
	 * the lower-case plugin property names below.
	 */
	private static final String QUERY_PARAM_SERVER = "Server";
	private static final String QUERY_PARAM_CATALOG = "Catalog";
	private static final String QUERY_PARAM_SCHEMA = "Schema";
	private static final String QUERY_PARAM_DATABASE = "Database";
	private static final String QUERY_PARAM_ROLE = "Role";
	
	private static final String CONNECTION_PARAM_CATALOG = "catalog";
	private static final String CONNECTION_PARAM_SCHEMA = "schema";
	private static final String CONNECTION_PARAM_DATABASE = "database";
	private static final String CONNECTION_PARAM_ROLE = "role";
	
	private static final Logger logger = LoggerFactory.getLogger(OlapPluginClient.class);

	/**
	 * Query and server errors are returned inside the QueryResponse rather than thrown; only
	 * validation failures propagate, as IllegalArgumentException.
	 */
	public QueryResponse executeQuery(QueryRequest request) {
		// Mutates the request's URI and credentials and makes a SOAP round trip to the server, so
		// it must run before the connection string is built.
		validate(request);
		logger.debug("Initializing OLAP query execution");
		
		QueryResponse response;
		OlapStatement stmt = null; 
		try{
			String query = request.getInterpolatedQuery();
			logger.debug("variables bound. final OLAP query is {}", query);
			
			logger.debug("Build connection string");
			String connectionString = buildConnectionString(request); 
	
			logger.debug("Send request to server. Connection string "+connectionString);
			// disable default assertion status of the system class loader
			ClassLoader classLoader = ClassLoader.getSystemClassLoader();
			// From here on, classes loaded through the system class loader have assertions off by
			// default; the setting applies to the whole process, not just this query.
			classLoader.setDefaultAssertionStatus(false);
			OlapConnection olapConnection = prepareConnection(connectionString, request.getUsername(), request.getPassword());
			stmt = prepareOlapStatement(olapConnection);
			logger.debug("Obtained OLAP statement {}", stmt);
			
			// The query is already interpolated; its result is only converted if it has exactly
			// two axes.
			CellSet cellSet = stmt.executeOlapQuery(query);
			logger.debug("Executed OLAP query and obtained cellSet {}", cellSet);
			
			boolean typeInference = true;
			try{
				// Any failure while reading the property leaves inference on.
				typeInference = request.getBooleanPluginProperty("typeInference", true);
			} catch(Exception ex){
			}
			
			response = buildResponseUsingCustomTypeDetection(cellSet, typeInference);
			logger.debug("cellSet processed");
		}
		catch(OlapException e){
			logger.debug("Exception somewhere in executeQuery",e);
			try {				
				String errorCode, errorDescription;
				// This opens a second connection to the server just to read the provider name.
				if(isSSASProvider(request)) {
					// Microsoft messages carry a soap:Fault element that is parsed as XML; other
					// servers send SOAP-ENV:Fault with an XA:error detail, which is cut out by
					// string search.
					errorCode = retrieveErrorCode(e.getMessage());
					errorDescription = retrieveErrorDescription(e.getMessage());
				} else {
					String xmlText = extractSOAPXmlText(e.getMessage());
					errorCode = extractCodeFromXmlText(xmlText);
					errorDescription = extractDescriptionFromXmlText(xmlText);
				}
				// For example, code ABC with description Bad cube becomes 'Code:ABC;
				// Description:Bad cube'; on the XML path either part can read 'null' when its tag
				// is absent.
				response = new QueryResponse(new Exception(String.format("Code:%s; Description:%s", errorCode, errorDescription)));
			} catch(Exception ex){
				// Any failure here, including in the extra connection or with a message lacking
				// the expected markers, falls back to the original OlapException.
				logger.debug("Fail to parse SOAP return xml");
				response = new QueryResponse(e);
			}
		}catch(Exception e){
			logger.debug("Exception somewhere in executeQuery",e);
			// A 'Premature end of file' message gets the request URI appended so the user can
			// check the endpoint.
			if(null != e.getMessage() && e.getMessage().contains("Premature end of file")) {
				response = new QueryResponse(new Exception(e.getMessage()+". Please verify URI "+request.getUri()));
			} else if(ExceptionUtils.getRootCause(e) != null){
				response = new QueryResponse(ExceptionUtils.getRootCause(e));
			} else {
				response = new QueryResponse(e);
			}
		}
		finally{
			if(stmt != null) {
				try {
					// Closes the whole connection reached through the statement; when no statement
					// was created, nothing is closed here.
					stmt.getConnection().close();
				} catch (SQLException e) {
					logger.error("error while closing stmt in finally block", e);
				}
			}
		}
		
		return response;
	}

	private String retrieveErrorDescription(String message) throws ParserConfigurationException, IOException, SAXException {
		// Starting one character before 'soap:Fault' takes in its opening '<', so '...text
		// <soap:Fault>...' yields '<soap:Fault>...'. If the marker is absent, indexOf gives -1,
		// substring throws, and executeQuery falls back to the raw exception.
		int startIndex = message.indexOf("soap:Fault");
		String errorText = message.substring(startIndex -1);
		String result = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External entity resolution and entity expansion are turned off on the factory, which
		// must happen before newDocumentBuilder is called.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		Document document = builder.parse(new InputSource(new StringReader(errorText)));
		Element rootElement = document.getDocumentElement();
		NodeList list = rootElement.getElementsByTagName("faultstring");
		if(list != null && list.getLength()>0) {
			NodeList subList = list.item(0).getChildNodes();
			if(subList !=null && subList.getLength()>0) {
				// Takes the first child node of the first faultstring element; when there is none,
				// the result stays null.
				result = subList.item(0).getNodeValue();
			}
		}
		if(result != null) {
			// Tabs, carriage returns and line feeds are removed rather than replaced, so 'a\n b'
			// becomes 'a b'.
			result = result.replaceAll("\\t", "").replaceAll("\\r", "").replaceAll("\\n", "");
		}
		return result;
	}

	private String retrieveErrorCode(String message) throws ParserConfigurationException, IOException, SAXException {
		// Same extraction as retrieveErrorDescription, but reads the first faultcode element.
		int startIndex = message.indexOf("soap:Fault");
		String errorText = message.substring(startIndex -1);
		String result = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		Document document = builder.parse(new InputSource(new StringReader(errorText)));
		Element rootElement = document.getDocumentElement();
		NodeList list = rootElement.getElementsByTagName("faultcode");
		if(list != null && list.getLength()>0) {
			NodeList subList = list.item(0).getChildNodes();
			if(subList !=null && subList.getLength()>0) {
				result = subList.item(0).getNodeValue();
			}
		}
		if(result != null) {
			result = result.replaceAll("\\t", "").replaceAll("\\r", "").replaceAll("\\n", "");
		}
		return result;
	}

	private boolean isSSASProvider(QueryRequest request) throws SQLException, ClassNotFoundException {
		// Opens a second, short-lived connection with the same credentials only to read the
		// provider name; try-with-resources closes it even if the lookup throws.
		String connectionString = buildConnectionString(request);
		try (OlapConnection olapConnection = prepareConnection(connectionString, request.getUsername(), request.getPassword())) {
			Database database = olapConnection.getOlapDatabase();
			// A provider name containing 'Microsoft' counts as SSAS; the check is case-sensitive.
			return database.getProviderName().contains("Microsoft");
		}
	}

	/**
	 * Fills the URI and credentials from plugin properties, then rejects a missing or malformed
	 * URI and, for an Essbase server, a missing catalog property.
	 */
	public void validate(QueryRequest request) throws IllegalArgumentException {
		fixProperties(request);
		
		logger.debug("Begin request parsing");
		
		// Checked after fixProperties, so a URI given only as the 'uri' plugin property is
		// accepted.
		if (request.getUri() == null || request.getUri().isEmpty()) {
			throw new IllegalArgumentException("URI parameter needed. Current URI is null or empty");
		}
				
		if (!request.hasAuthParams()) {
			// Without auth parameters, both credentials are set to empty strings before the server
			// probe and the connection use them.
			request.setUsername("");
			request.setPassword("");
		}

		// check the type of OLAP server; a malformed URI is reported as IllegalArgumentException
		try {
			// This probe throws only for a malformed URI; an unreachable server or an unexpected
			// reply gives UNKNOWN, which passes validation.
			OLAPServerType type = OLAPServerType.getOLAPServerType(request.getUri(), request.getUsername(), request.getPassword());
			// Essbase requires a catalog
			if (type.equals(OLAPServerType.ESSBASE)) {
				String catalog = request.getPluginProperty(CONNECTION_PARAM_CATALOG);
				if (catalog == null || catalog.isEmpty()) {
					throw new IllegalArgumentException("Catalog parameter needed for conection to Essbase. Please check your parameters");
				}
			}
		}
		catch(MalformedURLException mue) {
			throw new IllegalArgumentException("URI parameter needed. Current URI is malformed");
		}		
		
		
		logger.debug("Validation complete");
	}

	@SuppressWarnings("unused")
	private void prettyPrintCellSet(CellSet cellSet) {
		logger.debug("<Pretty printing CellSet>");
		RectangularCellSetFormatter formatter = new RectangularCellSetFormatter(true);
		CharArrayWriter buffer = new CharArrayWriter();
		PrintWriter writer = new PrintWriter(buffer);
		formatter.format(cellSet, writer);
		writer.flush();
		logger.debug(buffer.toString());
		logger.debug("</Pretty printing CellSet>");
	}
	
	private String extractSOAPXmlText(String message) {
		// Cuts from the first fault start tag through the end of the last fault end tag:
		// 'x<SOAP-ENV:Fault>f</SOAP-ENV:Fault>y' gives '<SOAP-ENV:Fault>f</SOAP-ENV:Fault>'. A
		// missing start marker makes substring throw.
		int beginXMLPosition = message.indexOf(SOAP_XML_EXCEPTION_START);
		int endXMLPosition = message.lastIndexOf(SOAP_XML_EXCEPTION_END);
		
		return message.substring(beginXMLPosition, endXMLPosition + SOAP_XML_EXCEPTION_END.length());
	}
	
	private String extractCodeFromXmlText(String xmlText) {
		// Each search starts where the previous one stopped, so the code tag taken is the first
		// one after XA:error following detail: '<detail><XA:error><code> ABC </code>' gives 'ABC'.
		int beginXMLPosition = xmlText.indexOf("<detail>");
		beginXMLPosition = xmlText.indexOf("<XA:error>", beginXMLPosition);
		beginXMLPosition = xmlText.indexOf("<code>", beginXMLPosition);
		int endXMLPosition = xmlText.indexOf("</code>", beginXMLPosition);
		
		return xmlText.substring(beginXMLPosition + "<code>".length(), endXMLPosition).trim();
	}
	
	private String extractDescriptionFromXmlText(String xmlText) {
		// Same chained search as extractCodeFromXmlText, ending at the desc tag.
		int beginXMLPosition = xmlText.indexOf("<detail>");
		beginXMLPosition = xmlText.indexOf("<XA:error>", beginXMLPosition);
		beginXMLPosition = xmlText.indexOf("<desc>", beginXMLPosition);
		int endXMLPosition = xmlText.indexOf("</desc>", beginXMLPosition);
		
		return xmlText.substring(beginXMLPosition + "<desc>".length(), endXMLPosition).trim();
	}
	
	/**
	 * Untyped variant: label cells hold member names, value cells hold whatever Cell.getValue
	 * returns, and header types stay as buildHeaders set them.
	 */
	private QueryResponse buildResponse (CellSet cellSet){
		QueryResponse response = new QueryResponse();
		
		if (cellSet.getAxes().size() != 2){
			return new QueryResponse(new Exception("OLAP query did not return a 2D array"));
		}
		
		buildHeaders(cellSet, response);
	
		/**
		 * Filling in data
		 */
		List<List<Object>> rows = new ArrayList<List<Object>>();
		List<Object> row = null;
		// Headers are the label columns followed by one per column position, so subtracting the
		// column count leaves the label count: 2 row hierarchies and 3 column positions give 5
		// headers and a count of 2.
		int stringHeadersCount = response.getHeader().size() - cellSet.getAxes().get(COLUMNS).getPositionCount();
		
		for (int i = 0; i < cellSet.getAxes().get(ROWS).getPositionCount(); i++){
			row = new ArrayList<Object>();
			
			for (int j = 0; j < stringHeadersCount; j++){
				String value = cellSet.getAxes().get(ROWS).getPositions().get(i).getMembers().get(j).getName();
				
				row.add(value);
			}
			
			for (int j = 0; j < cellSet.getAxes().get(COLUMNS).getPositionCount(); j++){
				// Coordinates are column first, then row.
				Cell cell = cellSet.getCell(Arrays.asList(j, i));
				
				row.add(cell.getValue());
			}
			
			rows.add(row);
		}
		
		response.setData(rows);
		
		return response;
	}
	
	/**
	 * Row-axis hierarchy names become TEXT headers, counted from the first row position; with no
	 * rows there are no label headers. Each column position adds an INTEGER header.
	 */
	private void buildHeaders (CellSet cellSet, QueryResponse response){
		
		/**
		 * Filling in headers
		 */
		
		if (cellSet.getAxes().get(ROWS).getPositions().size() > 0){
			// The count comes from the first row position's members, while the names come from the
			// axis metadata at the same index, so the two must line up.
			for (int i = 0; i < cellSet.getAxes().get(ROWS).getPositions().get(0).getMembers().size(); i++ ){
				String columnName = cellSet.getAxes().get(ROWS).getAxisMetaData().getHierarchies().get(i).getName();
				ParameterType valueType = ParameterType.TEXT;
				response.addHeaderColumn(columnName, valueType);
				
				logger.debug("Detected header column {} ({})", columnName, valueType);
			}
		}
		
		for (Position pos : cellSet.getAxes().get(COLUMNS).getPositions()){
			// A column position with several members (a CrossJoin) still adds one header, its members'
			// captions joined, so the label-column count stays right.
			String columnName = null;
			for (int i = 0; i < pos.getMembers().size(); i++ ){
				Member m = pos.getMembers().get(i);
				columnName = columnName == null ? m.getCaption() : columnName + " " + m.getCaption();
			}
			// Value columns start as INTEGER; buildResponseUsingCustomTypeDetection may change
			// them to DECIMAL.
			ParameterType valueType = ParameterType.INTEGER;
			
			response.addHeaderColumn(columnName, valueType);
			logger.debug("Detected header column {} ({})", columnName, valueType);
		}
	}
	
	/**
	 * Builds the same table shape as buildResponse, but converts label values through
	 * DataFieldFactory and lets header types follow the values read.
	 */
	private QueryResponse buildResponseUsingCustomTypeDetection (CellSet cellSet, boolean typeInference){
		QueryResponse response = new QueryResponse();
		
		if (cellSet.getAxes().size() != 2){
			return new QueryResponse(new Exception("OLAP query did not return a 2D array"));
		}
		
		buildHeaders(cellSet, response);
		
		/**
		 * Filling in data
		 */
		
		List<List<Object>> rows = new ArrayList<List<Object>>();
		List<Object> row = null;
		int stringHeadersCount = response.getHeader().size() - cellSet.getAxes().get(COLUMNS).getPositionCount();
		// One flag per label column, set once that column's first value other than null or 'NULL'
		// has been typed.
		boolean[] typeDetected = new boolean[stringHeadersCount];
		
		for (int i = 0; i < cellSet.getAxes().get(ROWS).getPositionCount(); i++){
			row = new ArrayList<Object>();
			
			for (int j = 0; j < stringHeadersCount; j++){
				String value = cellSet.getAxes().get(ROWS).getPositions().get(i).getMembers().get(j).getName();
				
				// Null and the literal 'NULL' pass through unconverted and leave the header type
				// unchanged.
				if ((value == null) || (value.equals("NULL"))){
					row.add(value);
				}
				else{
					//Force TEXT type in case type inference is disabled
					if (!typeInference){
						row.add(value);
						response.getHeader(j).setType(ParameterType.TEXT);
					}
					else{
						if (!typeDetected[j]){
							// The first real value lets DataFieldFactory choose the type from the
							// text alone.
							DataField field = DataFieldFactory.getDataField(value);
							response.getHeader(j).setType(field.getType());
							row.add(field.getObject());
							typeDetected[j] = true;
						}
						else{
							// Later values are parsed with the column's current type as a hint,
							// and the header takes whatever type the result reports, so the type
							// can still change from row to row.
							DataField field = DataFieldFactory.getDataField(value, response.getHeader(j).getType(), null);
							response.getHeader(j).setType(field.getType());
							row.add(field.getObject());
						}
					}
				}
			}
			
			for (int j = 0; j < cellSet.getAxes().get(COLUMNS).getPositionCount(); j++){
				Cell cell = cellSet.getCell(Arrays.asList(j, i));
				
				Object value = null;
				try{
					// getDoubleValue is boxed to Double, so any cell read here turns its column
					// DECIMAL below; a single cell of 5 gives the value 5.0 and a DECIMAL column.
					value = cell.getDoubleValue(); 
				}
				catch(Exception e){
					// When the cell has no numeric value, its raw value is used instead, and an
					// OlapException error value becomes null.
					value = cell.getValue();	
					if (value != null && value instanceof OlapException)
						value = null;
				}
				
				row.add(value);
								
				// Only Integer values from the fallback leave a column INTEGER; once a column is
				// DECIMAL, later rows never set it back.
				if (value != null && !(value instanceof Integer)){
					response.getHeader(stringHeadersCount + j).setType(ParameterType.DECIMAL);
				}
			}
			
			rows.add(row);
		}
		
		response.setData(rows);
		
		return response;
	}

	private OlapConnection prepareConnection(String connectionString, String userName, String password) throws ClassNotFoundException, SQLException {
		
		// Loads the XMLA driver class so DriverManager can resolve the jdbc:xmla: URL.
		Class.forName("org.olap4j.driver.xmla.XmlaOlap4jDriver"); //connect with generic driver
		
		Properties p = new Properties();
		p.put("User", userName);
		p.put("Password", password);
		
		Connection connection = DriverManager.getConnection(connectionString, p); 
		// unwrap exposes the olap4j interface of the JDBC connection; the caller owns the
		// connection and must close it.
		return connection.unwrap(OlapConnection.class);
	}
	
	private OlapStatement prepareOlapStatement(OlapConnection olapConnection) throws OlapException {
		return olapConnection.createStatement();
	}
	
	private String buildConnectionString(QueryRequest request) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("jdbc:xmla:");
		builder.append(QUERY_PARAM_SERVER + "=" + request.getUri());
		
		List<String> params = Arrays.asList(QUERY_PARAM_CATALOG, QUERY_PARAM_SCHEMA, QUERY_PARAM_DATABASE, QUERY_PARAM_ROLE);
		List<String> values = Arrays.asList(
				request.getPluginProperty(CONNECTION_PARAM_CATALOG),
				request.getPluginProperty(CONNECTION_PARAM_SCHEMA),
				request.getPluginProperty(CONNECTION_PARAM_DATABASE),
				request.getPluginProperty(CONNECTION_PARAM_ROLE));
		
		for (int i = 0; i < params.size(); i++) {
			if (values.get(i) != null && !values.get(i).isEmpty()) {
				builder.append(";" + params.get(i) + "=" + values.get(i));
			}
		}
		
		return builder.toString();
	}
	
	@SuppressWarnings("unused")
	private Node getNodeByName(NodeList nodes, String name) {
		for(int i = 0; i < nodes.getLength(); i++){
			if (nodes.item(i).getNodeName().equals(name))
				return nodes.item(i);
		}
		
		return null;
	}
	
	private void fixProperties(QueryRequest request) {
		// Each of URI, username and password falls back to the plugin property of the same
		// lower-case name only when the request's own value is null or empty; a non-empty request
		// value always wins.
		String uri = request.getUri();
		String uriProperty = request.getPluginProperty("uri");
		if ((uri == null || uri.isEmpty()) && uriProperty != null && !uriProperty.isEmpty()) {
			uri = uriProperty;
		}
		
		request.setUri(uri);
		
		String username = request.getUsername();
		String usernameProperty = request.getPluginProperty("username");
		if ((username == null || username.isEmpty()) && usernameProperty != null && !usernameProperty.isEmpty()) {
			username = usernameProperty;
		}
		
		request.setUsername(username);
		
		String password = request.getPassword();
		String passwordProperty = request.getPluginProperty("password");
		if ((password == null || password.isEmpty()) && passwordProperty != null && !passwordProperty.isEmpty()) {
			password = passwordProperty;
		}
		
		request.setPassword(password);
	}
}
