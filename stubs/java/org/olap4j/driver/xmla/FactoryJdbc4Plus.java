package org.olap4j.driver.xmla;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.olap4j.OlapException;
import org.olap4j.driver.xmla.proxy.XmlaOlap4jProxy;

/**
 * Stands in for the class that Debian's olap4j-xmla 1.2.0 jar lacks: the bases that
 * FactoryJdbc41Impl's connection, cell set, result set, statement and metadata extend. Each only
 * hands its arguments to the driver's own class.
 */
abstract class FactoryJdbc4Plus {
	static abstract class AbstractConnection extends XmlaOlap4jConnection {
		AbstractConnection(Factory factory, XmlaOlap4jDriver driver, XmlaOlap4jProxy proxy, String url, Properties info) throws SQLException {
			super(factory, driver, proxy, url, info);
		}
	}

	static abstract class AbstractCellSet extends XmlaOlap4jCellSet {
		AbstractCellSet(XmlaOlap4jStatement statement) {
			super(statement);
		}
	}

	static abstract class AbstractEmptyResultSet extends EmptyResultSet {
		AbstractEmptyResultSet(XmlaOlap4jConnection connection, List<String> headerList, List<List<Object>> rowList) {
			super(connection, headerList, rowList);
		}
	}

	static abstract class AbstractPreparedStatement extends XmlaOlap4jPreparedStatement {
		AbstractPreparedStatement(XmlaOlap4jConnection connection, String mdx) throws OlapException {
			super(connection, mdx);
		}
	}

	static abstract class AbstractDatabaseMetaData extends XmlaOlap4jDatabaseMetaData {
		AbstractDatabaseMetaData(XmlaOlap4jConnection connection) {
			super(connection);
		}
	}
}
