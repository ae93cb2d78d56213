/*
 * Detects which OLAP server product sits behind an XMLA endpoint by sending it an empty SOAP
 * message and matching the fault actor of the reply against each constant's token. The
 * three-argument lookup rebuilds the URL with URL-encoded credentials in its user-info part and
 * passes it to the one-argument lookup, which does the SOAP exchange. Failures during the exchange
 * yield UNKNOWN rather than an exception; only a malformed URL, thrown by the three-argument form,
 * reaches the caller.
 */
package com.pelvirex.collector.plugin.olap;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum OLAPServerType {
    MONDRIAN("Mondrian"),
    SSAS("Microsoft"),
    PALO("Palo"),
    SAP("SAP"),
    ESSBASE("Essbase"),
    UNKNOWN("");

    private static final Logger logger = LoggerFactory.getLogger(OLAPServerType.class);

    /**
     * Matched as a case-insensitive substring of the fault actor; constants are tried in
     * declaration order and the first match wins.
     */
    private final String token;

    OLAPServerType(String token) {
        this.token = token;
    }

    public static OLAPServerType getOLAPServerType(String url, String username, String password) throws MalformedURLException {
        URL u = new URL(url);
        String template = "%s://%s:%s@%s:%s%s";
        logger.debug("Start fetching type of OLAP server ({})", String.format(template, u.getProtocol(), username, password.replaceAll(".", "*"), u.getHost(), u.getPort() > 0 ? u.getPort() : u.getDefaultPort(), u.getFile()));
        return getOLAPServerType(String.format(template, u.getProtocol(), encodeSpecialCharacters(username), encodeSpecialCharacters(password), u.getHost(), u.getPort() > 0 ? u.getPort() : u.getDefaultPort(), u.getFile()));
    }

    private static String encodeSpecialCharacters(String value) {
        try {
            // Encoding turns 'a@b' into 'a%40b' so the character cannot end the user-info part
            // early; UTF-8 is a charset every platform must support, so the raw-value fallback is
            // not reached.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return value;
    }

    public static OLAPServerType getOLAPServerType(String url) {
        try {
            SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
            SOAPConnection soapConnection = soapConnectionFactory.createConnection();
            String faultActor;
            try {
                SOAPMessage soapResponse = soapConnection.call(createSOAPRequest(), url);
                // A reply without a fault or fault actor throws here, and the outer catch turns
                // that into UNKNOWN. The connection is closed before the matching starts.
                faultActor = soapResponse.getSOAPBody().getFault().getFaultActor().toUpperCase();
            } finally {
                soapConnection.close();
            }
            for (OLAPServerType type : OLAPServerType.values()) {
                if (faultActor.contains(type.token.toUpperCase())) {
                    return type;
                }
            }
        } catch (Exception ex) {
            logger.error("Fetching type of OLAP server failed: {}. ", ex.getMessage());
            return UNKNOWN;
        }
        return UNKNOWN;
    }

    /**
     * Builds a message with no body content; only the fault in the server's reply is read.
     */
    private static SOAPMessage createSOAPRequest() throws SOAPException {
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage();
        soapMessage.saveChanges();
        return soapMessage;
    }
}
