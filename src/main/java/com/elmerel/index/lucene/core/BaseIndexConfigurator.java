package com.elmerel.index.lucene.core;

import com.elmerel.configurator.BaseConfigurator;
import com.elmerel.configurator.propertiesLoaders.BaseClasspathPropertiesLoader;
import com.elmerel.configurator.propertiesLoaders.ConfigurableClasspathPropertiesLocator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

/**
 * Settings come from a classpath properties file found through the default location or the custom
 * location key.
 */
public abstract class BaseIndexConfigurator extends BaseConfigurator implements IndexConfigurator
{
    /////////////////////////////////////////////////////////////////////////////
    // NAMES OF THE PROPERTIES DIRECTLY QUERIED FROM THE PROPERTIES FILE
    /////////////////////////////////////////////////////////////////////////////
    public static final String DEFAULT_LOCATION = "index.properties";
    public static final String CUSTOM_LOCATION_KEY = "com.elmerel.index.configuratorPropFile";
    public static final String JDBC_DRIVER_PROP = "com.elmerel.index.jdbcDriver";
    public static final String JDBC_URL_PROP = "com.elmerel.index.jdbcUrl";
    public static final String INDEX_PATH_PROP = "com.elmerel.index.indexPath";

    public BaseIndexConfigurator() { this(DEFAULT_LOCATION, CUSTOM_LOCATION_KEY); }

    public BaseIndexConfigurator(String defaultLocation, String customLocationKey)
    {
        // The loader must reach the superclass first, because the driver lookup below already
        // calls getProperty.
        super(new IndexClasspathPropertiesLoader(defaultLocation, customLocationKey));
        // A missing driver class is only logged, so construction still succeeds.
        try { Class.forName(getProperty(JDBC_DRIVER_PROP)); } catch (ClassNotFoundException x)
        { _log.error("failed to load JDBC driver", x); }
    }

    /////////////////////////////////////////////////////////////////////////////
    // DELIMITER PROPERTIES
    /////////////////////////////////////////////////////////////////////////////
    public void setNameDelimiter(String nameDelimiter) { _nameDelimiter = nameDelimiter; }
    /**
     * Both delimiters are read when generateSet, generateList or generateMap runs, so set them
     * before calling those.
     */
    public String getNameDelimiter() { return _nameDelimiter; }
    public void setValueDelimiter(String valueDelimiter) { _valueDelimiter = valueDelimiter; }
    public String getValueDelimiter() { return _valueDelimiter; }
    
    /**
     * Returns the directory for the Lucene index being configured.
     * @return Lucene index directory.
     */
    public String getIndexPath() { return getProperty(INDEX_PATH_PROP); }

    /**
     * Returns the JDBC connection from which data is pulled.
     * @return
     * @throws SQLException
     */
    public Connection getConnection() throws SQLException
    {
        // Each call opens a new connection, which the caller then owns and must close.
        String dbUrl = getProperty(JDBC_URL_PROP);
        return DriverManager.getConnection(dbUrl);
    }

    /////////////////////////////////////////////////////////////////////////////
    // ABSTRACT METHODS
    /////////////////////////////////////////////////////////////////////////////
    public abstract Index getIndex() throws IndexingException;
    public abstract IndexEntryProvider getIndexEntryProvider() throws ProviderException;

    /////////////////////////////////////////////////////////////////////////////
    // HELPER METHODS
    /////////////////////////////////////////////////////////////////////////////
    /**
     * Returns a set of strings from an entry in the properties file that may be
     * multi-valued.
     * @param property
     * @return Set of unique tokens for the property.
     */
    protected Set generateSet(String property)
    {
        // StringTokenizer treats every character of the delimiter as a separator and skips empty
        // tokens, so "a,,b" gives two tokens.
        StringTokenizer tokenizer = new StringTokenizer(getProperty(property), getValueDelimiter());
        // With "a,b,a" and the default "," this yields {a, b}; duplicates collapse and order is
        // not kept.
        Set set = new HashSet(tokenizer.countTokens());
        while (tokenizer.hasMoreTokens()) { set.add(tokenizer.nextToken()); }
        return set;
    }

    /**
     * Returns a list of strings from an entry in the properties file that may be multi-valued.
     * @param property
     * @return List of tokens for the property. If any tokens are repeated, they are repeated in the list.
     */
    protected List generateList(String property)
    {
        // With "a,b,a" this yields [a, b, a], in file order and with repeats kept.
        StringTokenizer tokenizer = new StringTokenizer(getProperty(property), getValueDelimiter());
        List list = new ArrayList(tokenizer.countTokens());
        while (tokenizer.hasMoreTokens()) { list.add(tokenizer.nextToken()); }
        return list;
    }

    /**
     * Returns a map of properties with property keys of the form:
     * <property name><name delimiter><subproperty value>; the resulting map has
     * such sub-properties as keys (not including the property name or delimiters).
     * @param property The base property whose sub-property values are used as keys
     * for additional properties.
     * @return Map of sub-properties from the provided property name. Each sub-property is used
     * as a key in the map, and values correspond to properties of the form:
     * <property><name delimiter><sub-property value>
     */
    protected Map generateMap(String property)
    {
        // With fields=title,body and name delimiter ".", the keys are title and body, and their
        // values come from fields.title and fields.body. Repeated sub-values give one key.
        Set set = generateSet(property);
        HashMap map = new HashMap(set.size());
        Iterator iter = set.iterator();
        while (iter.hasNext())
        {
            String key = (String)iter.next();
            map.put(key, getProperty( property + _nameDelimiter + key));
        }
        return map;
    }

    private String _nameDelimiter = ".";
    private String _valueDelimiter = ",";

    /**
     * Loader that hands the properties file lookup to a ConfigurableClasspathPropertiesLocator.
     */
    protected static class IndexClasspathPropertiesLoader extends BaseClasspathPropertiesLoader
    {
        public IndexClasspathPropertiesLoader(String defaultLocation, String customLocationKey)
        { _locator = new ConfigurableClasspathPropertiesLocator(defaultLocation, customLocationKey); }

        protected String findPropertiesLocation() { return _locator.findPropertiesLocation(); }

        protected ConfigurableClasspathPropertiesLocator _locator = null;
    }

    private static final Category _log = Category.getInstance(BaseIndexConfigurator.class.getName());
}
