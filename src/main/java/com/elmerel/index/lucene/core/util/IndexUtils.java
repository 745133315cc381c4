package com.elmerel.index.lucene.core.util;

import com.elmerel.monitor.NullProgressMonitor;
import com.elmerel.monitor.ProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Category;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Some useful index manipulation methods.
 *
 */
public class IndexUtils {

    //--|| Constants ||-------------------------------------------------------------------------------------
    protected static final Category _LOG = Category.getInstance(IndexUtils.class.getName());
    /**
     * Entries listed here are skipped by copyIndex. Matching is on the exact file name, case
     * included.
     */
    protected static HashSet _ignoreFiles = new HashSet();
    static {
        _ignoreFiles.add("CVS");
    }


    /**
     * Updates the given index with the results from the given update index.  The
     * update is performed by removing any documents from the given index that
     * match any documents in the update index determined by the unique identifier.
     * All of the documents in the update index are then added to the original index.
     * The <code>idField</code> should identify the field used to detect duplicate
     * documents (i.e. the idField is the unique identifier for a document).
     *
     * @param index String - The path to the directory which contains the index to be updated.
     * @param update String - The path to the directory which contains the update index.
     * @param idField String - The field used to identify a unique document.
     */
    public static void updateIndex (String index, String update, String idField, ProgressMonitor monitor) throws IOException {
        // Six units of work, one per worked(1) call below. The monitor is closed in the finally
        // block even when a step throws.
        monitor.beginTask ("", 6);
        try {
            // The ids come from the update index before anything is deleted. Every document in the
            // index that shares an id with an update document is removed, so after the merge each
            // such id is held only by the update's copy.
            Set updateIds = getIds (update, idField);
            monitor.worked (1);

            // Deletion runs before the writer is opened. deleteById closes its reader, which
            // commits the deletions and releases the index for the IndexWriter that follows.
            deleteById (index, idField, updateIds);
            monitor.worked (1);
            // create=false opens the existing index rather than replacing it. The analyzer is
            // never consulted here, because this writer only merges segments that are already
            // indexed and optimizes them.
            IndexWriter writer = new IndexWriter (index, null, false);
            try {
                monitor.worked (1);
                FSDirectory[] fsUpdate = new FSDirectory[1];
                fsUpdate[0] = FSDirectory.getDirectory (update, false);
                monitor.worked (1);

                writer.addIndexes (fsUpdate);
                monitor.worked (1);
                writer.optimize ();
                monitor.worked (1);
            } finally {
                writer.close ();
            }
        } finally {
            monitor.done ();
        }

    }


    /**
     * Gets the unique document identifiers out of an index.
     *
     * @param index String - The path to the base directory of the index.
     * @param idField String - The field used to identify a unique document.
     * @result Set - A collection of document ids.
     * @throws IOException
     */
    public static Set getIds (String index, String idField) throws IOException {
        IndexReader reader = getIndexReader (index);
        int max = reader.maxDoc ();
        // The set holds Integer values. Callers of containsIds and deleteById must pass Integers
        // too, since a String "42" never equals Integer 42.
        HashSet ids = new HashSet ();
        try {
            for (int i = 0; i < max; i++) {
                // maxDoc counts deleted slots as well, so deleted document numbers are skipped
                // rather than read.
                if (!reader.isDeleted (i)) {
                    Document doc = reader.document (i);
                    if (doc != null) {
                        // Every live document must store idField as a decimal integer. A missing
                        // or non-numeric value makes Integer.valueOf throw NumberFormatException
                        // and ends the scan.
                        Integer id = Integer.valueOf (doc.get (idField));
                        ids.add (id);
                        if (_LOG.isDebugEnabled ()) {
                            _LOG.debug ("retrieved index entry (" + idField + "): " + id);
                        }
                    }
                }
            }
        } finally {
            reader.close ();
        }
        return ids;
    }


    /**
     * Tests if the given set of identifiers are in the given index. The <code>idField</code>
     * should identify the field used to detect duplicate documents (i.e. the idField is the
     * unique identifier for a document).
     *
     * @param index String - The path to the base directory of the index.
     * @param idField String - The field used to identify a unique document.
     * @param ids Set - A collection of identifiers.
     * @return boolean - true if the index contains all of the given identifiers
     * @throws IOException
     */
    public static boolean containsIds (String index, String idField, Set ids) throws IOException {
        IndexReader reader = getIndexReader (index);
        int max = reader.maxDoc ();
        Set found = new HashSet ();
        try {
            for (int i = 0; i < max; i++) {
                if (reader.isDeleted (i)) {
                    continue;
                }
                Document doc = reader.document (i);
                if (doc != null) {
                    Integer id = Integer.valueOf (doc.get (idField));
                    if (ids.contains (id)) {
                        found.add (id);
                        if (_LOG.isDebugEnabled ()) {
                            _LOG.debug ("found index entry (" + idField + "): " + id);
                        }
                    }
                }
            }
        } finally {
            reader.close ();
        }
        // True when every requested id was seen at least once. An empty ids set always yields
        // true.
        return (found.containsAll (ids));
    }


    /**
     * This method will delete all of the documents from the given index that match any of
     * the given identifiers.  The <code>idField</code> should identify the field used
     * to detect duplicate documents (i.e. the idField is the unique identifier for a document).
     *
     * @param index String - The path to the base directory of the index.
     * @param idField String - The field used to identify and detect duplicate documents.
     * @param ids Set - A collection of identifiers.
     * @throws IOException
     */
    public static void deleteById (String index, String idField, Set ids) throws IOException {
        IndexReader reader = getIndexReader (index);
        int max = reader.maxDoc ();
        for (int i = 0; i < max; i++) {
            if (reader.isDeleted (i)) {
                continue;
            }
            Document doc = reader.document (i);
            if (doc != null) {
                Integer id = Integer.valueOf (doc.get (idField));
                // Every live document with a matching id is deleted, not just the first. The
                // deletions take effect when the reader is closed.
                if (ids.contains (id)) {
                    reader.delete (i);
                    if (_LOG.isDebugEnabled ()) {
                        _LOG.debug ("deleted index entry (" + idField + "): " + id);
                    }
                }
            }
        }
        reader.close ();
    }


    public static int deleteDocumentsByStoredField (
        Directory index, String field, String value
    ) throws IOException {
        // Wraps the single value so both overloads share one scan.
        Set values = new HashSet (1);
        values.add (value);
        return (deleteDocumentsByStoredField (index, field, values));
    }


    /**
     * Values are compared as stored strings with no integer conversion. A document lacking the
     * field yields null, which matches only if the set itself contains null.
     */
    public static int deleteDocumentsByStoredField (
        Directory index, String field, Set values
    ) throws IOException {
        IndexReader reader = IndexReader.open (index);
        int max = reader.maxDoc ();
        int count = 0;
        for (int i = 0; i < max; i++) {
            if (!reader.isDeleted (i)) {
                Document doc = reader.document (i);
                String v = doc.get (field);
                if (values.contains (v)) {
                    reader.delete (i);
                    count++;
                    if (_LOG.isDebugEnabled ()) {
                        _LOG.debug ("deleted document(" + i + ") with value: " + v);
                    }
                }
            }
        }
        reader.close ();
        // Only documents deleted by this call are counted. Documents already deleted before the
        // call are skipped.
        return (count);
    }


    /**
     * Gets a filesystem-based directory. Creates the directory pointed
     * to by the specified path.  If the directory exists, an IOException
     * is thrown.
     *
     * @param path the path
     * @return a filesystem-based directory
     * @throws IOException
     */
    public static FSDirectory getFSDirectory (String path) throws IOException {
        // create defaults to true, so this overload fails if the path already exists.
        return (getFSDirectory (path, true));
    }


    /**
     * Gets a filesystem-based directory. Creates the directory pointed
     * to by the specified path, or opens an existing one.
     *
     * @param path the path
     * @return a filesystem-based directory
     * @throws IOException
     */
    public static FSDirectory getFSDirectory (String path, boolean create) throws IOException {
        File dir = new File (path);
        // These checks run before FSDirectory.getDirectory so a bad path produces an IOException
        // naming the specific problem.
        if (create) {
            if (dir.exists ()) {
                throw (new IOException ("index directory already exists: " + dir.getPath ()));
            } else {
                File parent = dir.getAbsoluteFile ().getParentFile ();
                if (!parent.canWrite ()) {
                    throw (new IOException ("parent directory is not writable: " + parent.getPath ()));
                }
            }
        } else {
            if (!dir.exists ()) {
                throw (new IOException ("no such index directory: " + dir.getPath ()));
            }
            if (!dir.isDirectory ()) {
                throw (new IOException ("path is not a directory: " + dir.getPath ()));
            }
            if (!dir.canRead ()) {
                throw (new IOException ("cannot read directory: " + dir.getPath ()));
            }
        }
        return (FSDirectory.getDirectory (path, create));
    }


    /**
     * Find docs in an index.
     *
     * @param indexDir The path to the index.
     * @param field The name of the field to find the doc in.
     * @param value The value for the field that we want to find.
     * @return TermDocs  Doc ID and Freq. info
     * @throws IOException
     */
    public static TermDocs findDocs (String indexDir, String field, String value)
        throws IOException {

        TermDocs tdocs = null;
        IndexReader reader = null;
        Directory lDir = null;
        File dir = null;

        try {
            dir = new File (indexDir);
            if (!dir.exists ()) {
                throw (new IOException ("directory does not exist: " + indexDir));
            }
            lDir = FSDirectory.getDirectory (dir, false);
            reader = IndexReader.open (lDir);
            tdocs = reader.termDocs (new Term (field, value));
        } catch (IOException ioX) {
            // The reader and its directory stay open on success, since the returned TermDocs
            // reads through them.
            if (reader != null) {
                reader.close ();
            }
            if (lDir != null) {
                lDir.close ();
            }
            throw (ioX);
        }

        return (tdocs);
    }


    /**
     * Gets the edit unit identifiers out of an index.
     *
     * @param index String - The path to the base directory of the index.
     * @result Set - A collection of edit unit identifiers.
     * @throws IOException
     */
    public static Set getEditUnitIds (String index) throws IOException {
        IndexReader reader = getIndexReader (index);
        int max = reader.maxDoc ();
        HashSet eus = new HashSet ();
        try {
            for (int i = 0; i < max; i++) {
                if (!reader.isDeleted (i)) {
                    Document doc = reader.document (i);
                    if (doc != null) {
                        // Each live document must store an integer "eu" field. Otherwise
                        // Integer.valueOf throws NumberFormatException.
                        Integer eu = Integer.valueOf (doc.get ("eu"));
                        eus.add (eu);
                        if (_LOG.isDebugEnabled ()) {
                            logDebugDoc (doc, i, "retrieved: ");
                        }
                    }
                }
            }
        } finally {
            reader.close ();
        }
        return (eus);
    }


    /**
     * Tests if the given set of edit unit identifiers are in the given index,
     * using the <b>eu</b> field of each document.
     *
     * @param index The path to the base directory of the index.
     * @param editUnitIds A Set of edit unit identifiers.
     * @return true if the index contains all of the given identifiers
     * @throws IOException
     */
    public static boolean containsEditUnitIds (
        String index, Set editUnitIds
    ) throws IOException {
        IndexReader reader = getIndexReader (index);
        int max = reader.maxDoc ();
        Set found = new HashSet ();
        try {
            for (int i = 0; i < max; i++) {
                if (reader.isDeleted (i)) {
                    continue;
                }
                Document doc = reader.document (i);
                if (doc != null) {
                    Integer eu = Integer.valueOf (doc.get ("eu"));
                    if (editUnitIds.contains (eu)) {
                        found.add (eu);
                        if (_LOG.isDebugEnabled ()) {
                            logDebugDoc (doc, i, "found: ");
                        }
                    }
                }
            }
        } finally {
            reader.close ();
        }
        // True when every requested edit unit was seen. An empty editUnitIds set always yields
        // true.
        return (found.containsAll (editUnitIds));
    }


    /**
     * This method will delete all of the documents from the given index whose
     * <b>eu</b> field matches any of the given edit unit identifiers.
     *
     * @param index The path to the base directory of the index.
     * @param editUnitIds Set - A collection of edit unit identifiers.
     * @throws IOException
     */
    public static void deleteEditUnitIds (String index, Set editUnitIds) throws IOException {
        IndexReader reader = getIndexReader (index);
        int max = reader.maxDoc ();
        for (int i = 0; i < max; i++) {
            if (reader.isDeleted (i)) {
                continue;
            }
            Document doc = reader.document (i);
            if (doc != null) {
                Integer eu = Integer.valueOf (doc.get ("eu"));
                if (editUnitIds.contains (eu)) {
                    reader.delete (i);
                    if (_LOG.isDebugEnabled ()) {
                        logDebugDoc (doc, i, "deleted: ");
                    }
                }
            }
        }
        reader.close ();
    }


    /**
     * Find a document based on fieldValue of fieldName.
     *
     * @param index String - The path to the base directory of the index.
     * @param fieldName Name of field to search.
     * @param fieldValue Value to search for in field: fieldName.
     *
     * @throws IOException
     */
    public static Document findDocByStoredField (
        String index, String fieldName, String fieldValue
    ) throws IOException {

        Document document = null;
        IndexReader reader = getIndexReader (index);
        int max = reader.maxDoc ();
        boolean found = false;

        // The scan stops at the first live match, so the lowest matching document number wins. A
        // live document without fieldName is no match.
        for (int i = 0; (i < max) && !found; i++) {
            if (!reader.isDeleted (i)) {
                Document doc = reader.document (i);
                if (doc != null) {
                    String value = doc.get (fieldName);
                    if (fieldValue.equals (value)) {
                        found = true;
                        document = doc;
                    }
                }
            }
        }

        reader.close ();
        return (document);
    }


    public static IndexReader getIndexReader (String index) throws IOException {
        IndexReader reader = null;
        // Turns a missing index into an IOException that carries the path.
        if (IndexReader.indexExists (index)) {
            reader = IndexReader.open (index);
        } else {
            throw (new IOException ("no index at " + index));
        }
        return (reader);
    }


    /**
     * Updates the given index with the results from the given update index.  The
     * update is performed by removing any documents from the given index that
     * match any documents in the update index determined by the edit unit identifier.
     * All of the documents in the update index are then added to the original index.
     * <br>
     * Each index <b>must</b> have a field named <b>eu</b> that identifies the edit unit.
     *
     * @param index String - The path to the directory which contains the index to be updated.
     * @param update String - The path to the directory which contains the update index.
     */
    public static void updateIndexEditUnitIds (String index, String update, ProgressMonitor monitor)
        throws IOException {

        // Same six-step sequence as updateIndex, keyed on the "eu" field instead of a
        // caller-chosen id field.
        monitor.beginTask ("", 6);

        try {
            Set updateEus = getEditUnitIds (update);
            monitor.worked (1);

            // Deletions are committed when deleteEditUnitIds closes its reader, which happens
            // before the writer below is opened.
            deleteEditUnitIds (index, updateEus);
            monitor.worked (1);

            // Create a writer, dont create.
            IndexWriter writer = new IndexWriter (index, null, false);
            try {
                monitor.worked (1);

                // Now create FSDirectory from path to update index.
                FSDirectory[] fsUpdate = new FSDirectory[1];
                fsUpdate[0] = FSDirectory.getDirectory (update, false);
                monitor.worked (1);

                writer.addIndexes (fsUpdate);
                monitor.worked (1);

                writer.optimize ();
                monitor.worked (1);
            } finally {
                writer.close ();
            }
        } finally {
            monitor.done ();
        }
    }


    /**
    ** Deletes an existing index.
    **
    ** @param index The path of the index to delete.
    **
    ** @throws IOException
    **/
    public static void deleteIndex (String index) throws IOException {
        deleteIndex (new File (index));
    }


    /**
    ** Deletes an existing index.
    **
    ** @param index The index to delete.
    **
    ** @throws IOException
    **/
    public static void deleteIndex (File index) throws IOException {
        // Only the direct children of the directory are removed. File.delete reports failure by
        // returning false rather than throwing, and its result is not checked here.
        File[] files = index.listFiles ();
        for (int i = 0; i < files.length; i++) {
            _LOG.debug ("deleting index file: " + files[i]);
            files[i].delete ();
        }
        try {
            _LOG.debug ("sleeping for 1 second");
            // Each pause adds one second, so a call takes at least two seconds. An interruption is
            // only logged and deletion carries on.
            Thread.sleep (1000);
        } catch (InterruptedException x) {
            _LOG.debug ("sleep failed: " + x.getMessage ());
        }
        _LOG.debug ("deleting index directory: " + index);
        // File.delete removes a directory only once it is empty.
        index.delete ();
        try {
            _LOG.debug ("sleeping for 1 second");
            Thread.sleep (1000);
        } catch (InterruptedException x) {
            _LOG.debug ("sleep failed: " + x.getMessage ());
        }
    }


    public static void copyIndex (String from, String to) throws IOException {

        File fromFile = new File (from);
        File toFile = new File (to);

        _LOG.debug ("creating directory: " + toFile);
        // mkdirs also creates any missing parents. Files already in the destination with the same
        // name are overwritten by FileOutputStream.
        toFile.mkdirs ();

        File[] files = fromFile.listFiles ();

        for (int i = 0; i < files.length; i++) {

            // The copy is flat and handles plain files only. This set is the one way an entry is
            // excluded.
            if (!_ignoreFiles.contains (files[i].getName ())) {
                File dest = new File (toFile, files[i].getName ());
                if (_LOG.isDebugEnabled ()) {
                    StringBuffer b = new StringBuffer ("copying ");
                    b.append (files[i].getAbsolutePath ());
                    b.append (" to ");
                    b.append (dest.getAbsolutePath ());
                    _LOG.debug (b);
                }
                copy (files[i], dest);
            } else {
                _LOG.debug ("ignoring " + files[i].getAbsolutePath ());
            }

        }
    }


    protected static void copy (File from, File to) throws IOException {
        // The final read may fill only part of the buffer, so each write uses numBytes rather than
        // the buffer length.
        byte[] b = new byte[4096];
        int numBytes;
        FileInputStream in = new FileInputStream (from);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream (to);
            numBytes = in.read (b);
            while (numBytes != -1) {
                out.write (b, 0, numBytes);
                numBytes = in.read (b);
            }
            out.close ();
            in.close ();
        } catch (IOException ioX) {
            try {
                if (out != null) {
                    out.close ();
                }
            } catch (IOException x) {
                //ignore
            }
            try {
                in.close ();
            } catch (IOException x) {
                //ignore
            }
            throw (ioX);
        }
    }


    /**
     * id here is the Lucene document number, not a stored identifier field.
     */
    protected static void logDebugDoc (Document doc, int id, String message) {
        StringBuffer b = new StringBuffer (message);
        b.append ("doc id=");
        b.append (id);
        b.append (";");
        b.append ("eu=");
        b.append (doc.get ("eu"));
        b.append (";");
        b.append ("tockey=");
        b.append (doc.get ("tockey"));
        _LOG.debug (b);
    }


    public static void main (String[] args) throws Exception {

        String usage = IndexUtils.class.getName () +
                " merge <index-dir> <update-dir>";

        String findUsage = IndexUtils.class.getName () +
                " find <index-dir> <field> <value>";

        if ("find-doc".equals (args[0])) {

            try {

                System.out.println ("looking for " + args[2] + "=" + args[3] +
                    " in index " + args[1]);

                Document doc = IndexUtils.findDocByStoredField (
                    args[1], args[2], args[3]);

                if (doc == null) {
                    System.out.println ("document not found");
                } else {
                    System.out.println ("document found");
                }

            } catch (NullPointerException nullX) {
                System.exit (1);
            } catch (IOException ioX) {
                System.err.println (ioX.getMessage ());
                System.exit (2);
            }

        }

        else if ("find-docs".equals (args[0])) {

            try {

                System.out.println ("looking for " + args[2] + "=<" + args[3] + "> in index " + args[1]);
                TermDocs tdocs = IndexUtils.findDocs (args[1], args[2], args[3]);

                while (tdocs.next ()) {
                    System.out.println ("DOC ID\tFREQUENCY");
                    System.out.println (tdocs.doc () + "\t" + tdocs.freq ());
                }

            } catch (NullPointerException nullX) {
                System.err.println (findUsage);
                System.exit (1);
            } catch (IOException ioX) {
                System.err.println (ioX.getMessage ());
                System.exit (2);
            }

        }

        // A merge needs exactly three arguments. It keys on "eu" and reports no progress.
        else if ((args.length == 3) && ("merge".equals (args[0]))) {
            String original = args[1];
            String update = args[2];
            try {
                IndexUtils.updateIndexEditUnitIds (original, update, new NullProgressMonitor ());
            } catch (Exception x) {
                System.err.println (
                    "Exception occurred while updating " + original +
                    " with " + update
                );
                // The error is rethrown after the context line, so main ends with the exception.
                throw (x);
            }
        } else {
            System.err.println (usage);
            System.exit (1);
        }

    }
}
