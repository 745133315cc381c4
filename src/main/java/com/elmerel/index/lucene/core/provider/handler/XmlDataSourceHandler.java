package com.elmerel.index.lucene.core.provider.handler;

import com.elmerel.entities.BritannicaEntityResolver;
import com.elmerel.index.lucene.core.IndexEntry;
import com.elmerel.index.lucene.core.ProviderException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The XmlDataSourceHandler performs a selective extraction of information from
 * within a properly formed XML document. The primary use for this is extracting
 * information from the Britannica Document DTD, which is implicitly expected
 * as a possible format.
 *
 */
public class XmlDataSourceHandler extends DefaultHandler implements DataSourceHandler {

    /**
     * The XmlDataSourceHandler requires a Map that defines which xml elements
     * are retrieved and mapped to which fields.
     * @param indexedElementMap the Map containing xml element names and the names used
     * by the Index Schema under which the information is stored.
     */
    public XmlDataSourceHandler(Map indexedElementMap) {
        // Null ignored or padded sets and a null header fall back to empty defaults in the
        // four-argument constructor.
        this(indexedElementMap, null, null, null);
    }

    /**
     * The XmlDataSourceHandler requires a Map that defines which xml elements
     * are retrieved and mapped to which fields.  Additionally, if the source
     * data is an xml fragment, it is accompanied with a well-formed XML header
     * to insure the XML can be parsed.
     * @param indexedElementMap the Map containing xml element names and the names used
     * by the Index Schema under which the information is stored.
     */
    public XmlDataSourceHandler(Map indexedElementMap, String xmlHeader) {
        this(indexedElementMap, null, null, xmlHeader);
    }

    /**
     * The XmlDataSourceHandler requires a Map that defines which xml elements
     * are retrieved and mapped to which fields.  In addition, the Set of 
     * ignored elements are not included in the field contents.  The Set of 
     * padded elements are surrounded by a padding string on either side, insuring
     * that the collected data does not run together.
     * @param indexedElementMap the Map containing xml element names and the names used
     * by the Index Schema under which the information is stored.
     */
    public XmlDataSourceHandler(Map indexedElementMap, Set ignoredElements, Set paddedElements) {
        this(indexedElementMap, ignoredElements, paddedElements, null);
    }

    /**
     * The XmlDataSourceHandler requires a Map that defines which xml elements
     * are retrieved and mapped to which fields.  In addition, the Set of 
     * ignored elements are not included in the field contents.  The Set of 
     * padded elements are surrounded by a padding string on either side, insuring
     * that the collected data does not run together.  Finally, this constuctor 
     * also accepts a prepared xml header for use in xml fragments.
     * @param indexedElementMap the Map containing xml element names and the names used
     * by the Index Schema under which the information is stored.
     */
    public XmlDataSourceHandler(Map indexedElementMap, Set ignoredElements, Set paddedElements, String xmlHeader) {
        super();

        // The setters copy the given map and sets, so later changes to the caller's collections do
        // not affect this handler.
        setIndexedElementMap(indexedElementMap);
        setIgnoredElements(ignoredElements);
        setPaddedElements(paddedElements);
        setXmlHeader(xmlHeader);

        // set some defaults
        setPadding(DEFAULT_PADDING);

        // This is per-document parse state. handle() resets it, so one instance can process
        // documents one after another but not concurrently.
        _accumulator = new StringBuffer();
        _currentDataSourceStack = new Stack();
        _ignoredElementStack = new Stack();

    }

    /**
     * Establish a new Map for the _indexedElementMap
     * @param indexedElementMap a Map containing the desired xml element name as the key and
     * the field name as the value.
     */
    public void setIndexedElementMap(Map indexedElementMap) {
        if (indexedElementMap == null) {
            throw new IllegalArgumentException("indexedElementMap cannot be null");
        }

        // Keys are element local names and values are field names. Several elements may map to one
        // field, and their text then lands in a single buffer.
        _indexedElementMap = new HashMap(indexedElementMap);
        // The buffers of the old map's fields go with it. initializeBuffers makes them anew.
        _dataMap = null;
    }

    /** 
     * Return the raw Map containing xml element names and field names
     * @return the indexedElementMap
     */
    public Map getIndexedElementMap() {
        return (_indexedElementMap);
    }

    /**
     * Establish the set of xml elements to be ignored.
     * @param ignoredElements Set containing xml element names to exclude from processing
     */
    public void setIgnoredElements(Set ignoredElements) {
        _ignoredElements = (ignoredElements == null) ? new HashSet() : new HashSet(ignoredElements);
    }

    /**
     * Return the set of xml elements to be ignored
     * @return the ignoredElements set
     */
    public Set getIgnoredElements() {
        return (_ignoredElements);
    }

    /**
     * Establish the set of xml elements to be padded
     * @param paddedElements Set containing xml element names to padd
     */
    public void setPaddedElements(Set paddedElements) {
        _paddedElements = (paddedElements == null) ? new HashSet() : new HashSet(paddedElements);
    }

    /**
     * Return the set of xml elements to be padded
     * @return the paddedElements set
     */
    public Set getPaddedElements() {
        return (_paddedElements);
    }

    /**
     * Establish the XML Header for use with xml fragments.
     * @param xmlHeader fully formed xml header.
     */
    public void setXmlHeader(String xmlHeader) {
        // A null header is stored as an empty string, so getXmlDoc always has a header value to
        // prepend.
        _xmlHeader = (xmlHeader == null) ? "" : xmlHeader;
    }

    /**
     * Return the xml header for prepending to xml fragments
     * @return the xmlHeader string
     */
    public String getXmlHeader() {
        return _xmlHeader;
    }

    /**
     * Establish a padding string for use with identified xml element names
     * @param padding the _padding to set
     */
    public void setPadding(String padding) {
        _padding = (padding == null) ? DEFAULT_PADDING : padding;
    }

    /**
     * Return the padding String
     * @return the _padding
     */
    public String getPadding() {
        return _padding;
    }

    /**
     * Process the XML data stored in the xmlDataSource named by dataSourceName.
     * The field information is stored back within the new IndexEntry.
     * @param entry containing the xml data to process.
     * @param dataSourceName the name of the data source specifically containing the xml data.
     * @return a new IndexEntry containing the extracted information.
     * @throws ProviderException if the XML cannot be processed or any other internal error.
     */
    public IndexEntry handle(IndexEntry entry, String dataSourceName) throws ProviderException {
        reset();
        // The reset has to come before parsing so text from the previous entry does not carry into
        // this one.
        InputSource xmlDoc = new InputSource(getXmlDoc(entry.getData(dataSourceName)));

        try {
            // get a SAX Parser rolling ...
            XMLReader parser = XMLReaderFactory.createXMLReader();
            // External entity and DTD references are routed through BritannicaEntityResolver.
            parser.setEntityResolver(new BritannicaEntityResolver());
            parser.setContentHandler(this);
            parser.parse(xmlDoc);

        } catch (SAXException saxX) {
            // Malformed XML also ends up here, because SAXParseException extends SAXException.
            String msg = "failed to create XMLReader";
            _LOG.error(msg, saxX);
            throw new ProviderException(msg, saxX);

        } catch (IOException ioX) {
            String msg = "failed to parse XML doc";
            _LOG.error(msg, ioX);
            throw new ProviderException(msg, ioX);
        }

        // This is only reached after the whole document has parsed, so every field buffer is
        // complete.
        return getIndexEntry(entry);
    }

    /**
     * This is a SAX parser hook called by the SAXParser that establishes that
     * element is mapped to an indexable field, within the _dataMap.
     * The collected data is the data associated with that field.
     * For indexable elements that allow element nesting, a stack of associated 
     * fields is maintained.  If an element is being ignored, a corresponding
     * marker is also maintained on a stack.
     * @param uri SAX parameter 
     * @param localName SAX parameter
     * @param qualifiedName SAX parameter
     * @param attributes SAX parameter
     * @throws SAXException as defined by the SAX specification
     */
    public void startElement(String uri, String localName, String qualifiedName, Attributes attributes) throws SAXException {
        // commit any data in the current accumulator to the current data source
        commitData();

        // Text before this element has already been committed to the enclosing field. The leading
        // padding therefore joins this element's field if it is indexed, or the enclosing field
        // otherwise.
        if (_paddedElements.contains(localName)) {
            _accumulator.append(_padding);
        }

        // if this element is to be indexed, stack it up as the current datasource
        if (_indexedElementMap.containsKey(localName)) {
            // With nested indexed elements, the inner field receives text until it closes, then
            // the outer field resumes. Text is never written to both.
            _currentDataSourceStack.push(_indexedElementMap.get(localName));
        }

        // likewise, collect the markers for any ignored elements 
        // so that any data within nested ignored elements is ignored.
        if (_ignoredElements.contains(localName)) {
            // Exactly one marker is pushed per element, so endElement can pop once per element and
            // the stack stays in step with the document depth.
            _ignoredElementStack.push(Boolean.TRUE);
        } else {
            _ignoredElementStack.push(Boolean.FALSE);
        }
    }

    /**
     * This is a SAX parser hook called by the SAXParser that establishes that
     * element with the _dataMap, removing it from any stacks maintained on the
     * current element state for processing purposes.
     * @param uri SAX parameter 
     * @param localName SAX parameter
     * @param qualifiedName SAX parameter
     * @throws SAXException as defined by the SAX specification
     */
    public void endElement(String uri, String localName, String qualifiedName) throws SAXException {

        // The closing padding is added before the commit, while this element is still on the
        // stacks, so it goes to the same field as the element's text.
        if (_paddedElements.contains(localName)) {
            _accumulator.append(_padding);
        }

        // commit any data in the current accumulator to the current data source
        commitData();

        // if this element is indexed ... 
        if (_indexedElementMap.containsKey(localName)) {
            // pop it off the current datasource stack.
            _currentDataSourceStack.pop();
        }

        // Each startElement pushed one marker, so exactly one pop is needed per element,
        // ignored or not.
        _ignoredElementStack.pop();
    }

    /**
     * A SAX parser hook used to collect the text neccesary to build the index
     * fields.
     * @param ch SAX parameter
     * @param start SAX parameter
     * @param length SAX parameter
     * @throws SAXException as defined by the SAX specification
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one run of text into several calls. The chunks are buffered until the next
        // element boundary commits them.
        _accumulator.append(ch, start, length);
    }

    /**
     * Clears the field buffers, element stacks and accumulator so this handler
     * can be reused for the next document.
     */
    protected void reset() {
        initializeBuffers();
        _currentDataSourceStack.clear();
        _ignoredElementStack.clear();
        // This also clears state left behind when a previous parse failed partway through.
        _accumulator.setLength(0);
    }

    /**
     * The SAX Parser utilized throughout this class really wants the xml doc to
     * be contained either in a file or behind a Reader. We're converting the
     * input string into a Reader after prepending the required xmlHeader as
     * appropriate.
     * @param xml String to be converted
     * @return a Reader that contains the xml Document 
     * @throws ProviderException if unable to read from the xml string.
     */
    protected Reader getXmlDoc(String xml) throws ProviderException {
        String xmlDoc = (_xmlHeader == null) ? xml : _xmlHeader + xml;

        if (_LOG.isDebugEnabled()) {
            _LOG.debug("XML Doc: " + xmlDoc);
        }
        return new StringReader(xmlDoc);
    }

    // ensures every mapped field name has an empty buffer in the _dataMap
    protected void initializeBuffers() {

        // The map and its buffers are kept across documents and cleared in place rather than
        // recreated, until setIndexedElementMap drops them.
        if (_dataMap == null) {
            _dataMap = new HashMap();
        }

        Iterator fieldnames = _indexedElementMap.values().iterator();

        while (fieldnames.hasNext()) {
            Object fieldname = fieldnames.next();
            StringBuffer fieldvalue = (StringBuffer) _dataMap.get(fieldname);

            if (fieldvalue != null) {
                fieldvalue.setLength(0);
            } else {
                // Every mapped field gets a buffer, so getIndexEntry emits each field, as an empty
                // string when its element never appeared.
                _dataMap.put(fieldname, new StringBuffer());
            }
        }
    }

    /**
     * called at the beginning and end of every element, this moves any data
     * accrued in the _accumulator and appends it into the appropriate
     * datasource name group.
     */
    protected void commitData() {
        // commit any data in the current accumulator to the current data source
        StringBuffer currentBuffer = getCurrentBuffer();
        // Text with no indexed element open, or under an ignored marker, is discarded when the
        // accumulator is reset.
        if (currentBuffer != null && _accumulator.length() > 0) {
            currentBuffer.append(_accumulator.toString());
        }

        // reset the accumulator
        _accumulator.setLength(0);
    }

    /**
     * Returns null when no indexed element is open or any open element is ignored, so nothing
     * nested inside an ignored element is collected.
     */
    protected StringBuffer getCurrentBuffer() {

        StringBuffer currentBuffer = null;

        // if there is a current datasourcename set, get that buffer
        if (!_currentDataSourceStack.empty() && !_ignoredElementStack.contains(Boolean.TRUE)) {
            currentBuffer = (StringBuffer) _dataMap.get(_currentDataSourceStack.peek());
        }

        return (currentBuffer);
    }

    /**
     * return an IndexEntry based on the extracted XML data. All non-XML
     * data is merged into the index entry.
     */
    protected IndexEntry getIndexEntry(IndexEntry entry) {
        // A fresh entry is built: the extracted fields are added first, then the source entry is
        // merged in.
        IndexEntry indexEntry = new IndexEntry();

        // extract the indexed data from the datamap
        for (Iterator iter = _dataMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry field = (Map.Entry) iter.next();
            // Each field is stored as a String, even when multiple elements contributed to it.
            indexEntry.addDataSource(field.getKey().toString(), field.getValue().toString());
        }

        // merge all the other data
        indexEntry.merge(entry, Collections.EMPTY_LIST);

        return (indexEntry);
    }

    /*********************************************************************************
     * private data members 
     *********************************************************************************/
    /** the raw map used to identify which XML Elements are to be combined */
    private Map _indexedElementMap = null;
    /** the set of XML Elements to ignore */
    private Set _ignoredElements = null;
    /** the set of XML Elements to pad */
    private Set _paddedElements = null;
    /** the string used to pad particular XML Elements */
    private String _padding = null;
    /** the precanned xml to prepend to make the incoming data well-formed xml*/
    private String _xmlHeader = null;
    /** the map that associates a field name with extracted XML */
    private Map _dataMap = null;
    /** the String Buffer used to accumulate XML element data */
    private StringBuffer _accumulator = null;
    /** stack of elements being processed */
    private Stack _currentDataSourceStack = null;
    /** stack of ignored elements */
    private Stack _ignoredElementStack = null;
    /** the default padding string */
    public static final String DEFAULT_PADDING = " ";
    /* component logger */
    private static Category _LOG = Category.getInstance(XmlDataSourceHandler.class);
}
