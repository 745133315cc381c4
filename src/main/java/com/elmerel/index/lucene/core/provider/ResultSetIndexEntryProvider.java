package com.elmerel.index.lucene.core.provider;

import com.elmerel.index.lucene.core.IndexEntry;
import com.elmerel.index.lucene.core.IndexEntryProvider;
import com.elmerel.index.lucene.core.ProviderException;

import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.NoSuchElementException;

import org.apache.log4j.Category;

/**
 * The ResultSetIndexEntryProvider provides the substructure to parse a JDBC ResultSet into a
 * series of IndexEntry instances.
 *
 */
public class ResultSetIndexEntryProvider implements IndexEntryProvider {

    /**
     * URL-based constructor for this provider
     *
     * @param jdbc_url JDBC URL, properly formatted to the Driver specified by jdbc_driver.
     * @param jdbc_driver Fully qualified classname of the JDBC Driver (i.e., com.mysql.jdbc.Driver)
     * @param sql Fully-contained SQL statement to pull the data to be indexed.
     */
    public ResultSetIndexEntryProvider(String jdbc_url, String jdbc_driver, String sql) {
        // The connection is not opened here. open() creates it through getConnection(), so a wrong
        // driver name or URL only shows up when open() is called.
        super();
        _jdbcUrl = jdbc_url;
        _jdbcDriver = jdbc_driver;
        _sql = sql;
    }

    /**
     * Connection-based constructor for this provider
     *
     * @param aConnection an open JDBC connection
     * @param sql Fully-contained SQL statement to pull the data to be indexed.
     */
    public ResultSetIndexEntryProvider(Connection aConnection, String sql) {
        // The given connection is used as is. getConnection() never loads a driver for it, and
        // close() closes it.
        super();
        _connection = aConnection;
        _sql = sql;
    }

    /**
     * Prepares this provider to make database records available.
     *
     * @throws ProviderException
     */
    public void open() throws ProviderException {
        _LOG.debug("opening...");

        Statement stmt = null;

        try {
            // stmt stays null only if an exception is thrown, and every catch below rethrows, so
            // executeQuery is only reached with a statement.
            Connection connection = getConnection();
            stmt = connection.createStatement();

        } catch (ClassNotFoundException classX) {
            String msg = "failed to locate JDBC driver in classpath: " + _jdbcDriver;
            _LOG.error(msg, classX);
            throw new ProviderException(msg, classX);

        } catch (SQLException sqlX) {
            String msg = "failed to open database connection";
            _LOG.error(msg, sqlX);
            throw new ProviderException(msg, sqlX);
        }

        if (_LOG.isDebugEnabled()) {
            _LOG.debug("executing sql: " + _sql);
        }
        try {
            _resultSet = stmt.executeQuery(_sql);
            _metaData = _resultSet.getMetaData();
            // Reads one row ahead so hasNext() can answer without touching the ResultSet. False
            // here means the query returned no rows.
            _hasNext = _resultSet.next();
        } catch (SQLException sqlX) {
            String msg = "failed to execute query correctly";
            _LOG.error(msg, sqlX);
            throw new ProviderException(msg, sqlX);
        }
        if (_LOG.isDebugEnabled()) {
            _LOG.debug("retrieved rows: " + _hasNext);
        }
    }

    /**
     * Closes the database connection used by this provider.
     *
     * @throws ProviderException
     */
    public void close() throws ProviderException {
        _LOG.debug("closing...");
        try {
            // The statement from open() is closed with its result set, then the connection. There
            // is no connection when open() failed to get one.
            if (_resultSet != null) {
                _resultSet.getStatement().close();
            }
            if (_connection != null) {
                _connection.close();
            }
        } catch (SQLException sqlX) {
            String msg = "An error occured while closing the database connection.";
            _LOG.error(msg, sqlX);
            throw new ProviderException(msg, sqlX);
        }
    }

    /**
     * Indicates wheter the provider has another record available.
     *
     * @return true, there is another database record available; false, otherwise.
     */
    public boolean hasNext() {
        // Reflects the read-ahead done by open() or the previous next(). It is false before open()
        // has run.
        return _hasNext;
    }

    /**
     * Returns an IndexEntry representation of the next record available to index.
     *
     * @return the next record available as an IndexEntry.
     * @throws ProviderException
     * @throws NoSuchElementException if there are no more database records left
     */
    public IndexEntry next() throws ProviderException {
        if (!_hasNext) {
            throw new NoSuchElementException("No more records, dummy.");
        }

        IndexEntry entry = new IndexEntry();

        try {
            // JDBC columns are 1-based. Each column becomes a data source named by its label,
            // which is the SQL alias when one is given.
            for (int i = 1; i <= _metaData.getColumnCount(); i++) {
                String columnName = _metaData.getColumnLabel(i);
                switch (_metaData.getColumnType(i)) {
                    case Types.CLOB:
                        // A CLOB is handed over as a character stream rather than being read into
                        // a String. SQL NULL gives null, as for the other types.
                        Clob clob = _resultSet.getClob(i);
                        if (clob == null) {
                            entry.addDataSource(columnName, (String) null);
                        } else {
                            entry.addDataSource(columnName, clob.getCharacterStream());
                        }
                        break;
                    default:
                        // Every other type, numbers and dates included, is stored as its getString
                        // form. SQL NULL gives null.
                        entry.addDataSource(columnName, _resultSet.getString(i));
                        break;
                }

            }
        } catch (SQLException sqlX) {
            String msg = "failure creating index entry: " + entry;
            _LOG.error(msg, sqlX);
            throw new ProviderException(msg, sqlX);
        } catch (IOException ioX) {
            String msg = "failure creating index entry: " + entry;
            _LOG.error(msg, ioX);
            throw new ProviderException(msg, ioX);

        } finally {
            // worst case failure, terminate runaway jobs
            try {
                // Advancing in finally means a row that fails to convert is skipped rather than
                // retried, so a bad row cannot stall the caller's loop. A failed advance ends
                // iteration.
                _hasNext = _resultSet.next();
            } catch (SQLException sqlX) {
                _hasNext = false;
            }
        }

        _LOG.debug("returning: " + entry);

        return (entry);
    }

    /**
     * Creates a SQL Connection based upon the configured JDBC parameters.
     *
     * @return an open database Connection.
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    protected Connection getConnection()
            throws ClassNotFoundException, SQLException {
        // The connection is opened once and then reused on later calls.
        if (_connection == null) {
            // verify that the JDBC driver is in the classpath
            // and put it to use
            Class.forName(_jdbcDriver);
            // Loading the driver class lets it register with DriverManager, which then picks a
            // driver by URL.
            _connection = DriverManager.getConnection(_jdbcUrl);
        }
        return _connection;
    }
    /**
     * The SQL statement that pulls the data to be indexed.
     */
    protected String _sql = null;
    /**
     * Fully Qualified Class Name of the JDBC Driver needed to connect to the
     * database.
     */
    protected String _jdbcDriver = null;
    /**
     * The properly formatted database connection URL for the JDBC driver.
     */
    protected String _jdbcUrl = null;
    /**
     * The database Connection
     */
    protected Connection _connection = null;
    /**
     * The database ResultSet
     */
    protected ResultSet _resultSet = null;
    /**
     * The metadata object describing the ResultSet
     */
    protected ResultSetMetaData _metaData = null;
    /**
     * flag indicating whether the ResultSet contains any remaining data.
     */
    protected boolean _hasNext = false;
    protected final static Category _LOG = Category.getInstance(
            ResultSetIndexEntryProvider.class.getName());
}
