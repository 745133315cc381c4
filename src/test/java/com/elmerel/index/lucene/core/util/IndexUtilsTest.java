/*
 * Tests IndexUtils both in-process and through its command-line main. buildIndex makes small
 * indexes through the CoreIndexer path, and main runs IndexUtils in a child JVM, checking the exit
 * code and returning the merged output. countMatches counts output lines that fit a pattern. The
 * tests cover lookup, merging, updating by an id field, deletion, and creating, copying and
 * deleting index folders.
 */
package com.elmerel.index.lucene.core.util;

import com.elmerel.index.lucene.core.CoreIndex;
import com.elmerel.index.lucene.core.CoreIndexer;
import com.elmerel.index.lucene.core.IndexEntry;
import com.elmerel.index.lucene.core.documentfactory.CoreDocumentFactory;
import com.elmerel.index.lucene.core.documentfactory.FieldDescriptor;
import com.elmerel.index.lucene.core.provider.MockIndexEntryProvider;
import com.elmerel.monitor.ProgressMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class IndexUtilsTest
{
    @Rule public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Indexes entries eu=first..first+count-1 with title "hello world eu" (and tockey=t eu when
     * asked) into a new folder, as the library joins CoreIndexer, CoreIndex and CoreDocumentFactory.
     */
    private String buildIndex(String name, int first, int count, boolean tockey) throws Exception
    {
        // Every entry gets a tockey value, but the field is only indexed when tockey is true.
        // buildIndex("update", 3, 2, true) thus holds eu 3 and 4 with tockey t3 and t4.
        MockIndexEntryProvider provider = new MockIndexEntryProvider();
        CoreDocumentFactory factory = new CoreDocumentFactory();
        factory.addFieldDescriptor(new FieldDescriptor("eu", true, true, false), "eu");
        factory.addFieldDescriptor(new FieldDescriptor("title", true, true, true), "title");
        if (tockey) { factory.addFieldDescriptor(new FieldDescriptor("tockey", true, true, false), "tockey"); }
        for (int i = first; i < first + count; i++) {
            IndexEntry entry = new IndexEntry();
            entry.addDataSource("eu", String.valueOf(i));
            entry.addDataSource("title", "hello world " + i);
            entry.addDataSource("tockey", "t" + i);
            provider.addIndexEntry(entry);
        }
        String path = new File(_tmp.getRoot(), name).getPath();
        CoreIndexer indexer = new CoreIndexer();
        indexer.setIndexEntryProvider(provider);
        indexer.setIndex(new CoreIndex(IndexUtils.getFSDirectory(path), new StandardAnalyzer(), factory));
        indexer.run();
        return path;
    }

    /** Runs IndexUtils.main in a child JVM, checks its exit code and returns what it printed. */
    private String main(int exitCode, String[] args) throws Exception
    {
        // The child is started with this JVM's java binary and class path, so it loads the same
        // IndexUtils under test.
        List command = new ArrayList(Arrays.asList(new String[] {
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            IndexUtils.class.getName() }));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so error messages show up in the returned text. All of it
        // is read before waitFor, so the child cannot block on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuffer out = new StringBuffer();
        for (String line = in.readLine(); line != null; line = in.readLine()) { out.append(line).append("\n"); }
        // On failure the assertion message shows everything the child printed.
        assertEquals(out.toString(), exitCode, process.waitFor());
        return out.toString();
    }

    private static int countMatches(String text, String regex)
    {
        int count = 0;
        // MULTILINE lets ^ and $ match at each line, so each matching line counts once.
        for (Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(text); m.find();) { count++; }
        return count;
    }

    @Test public void findDocAndFindDocsEndAfterTheirOwnBranch() throws Exception
    {
        String index = buildIndex("index", 1, 2000, false);

        String found = main(0, new String[] { "find-doc", index, "eu", "2" });
        assertTrue(found, found.contains("document found"));
        // The output must not contain " merge ", which shows that find-doc did not go on into the
        // merge command.
        assertFalse(found, found.contains(" merge "));
        String notFound = main(0, new String[] { "find-doc", index, "eu", "99999" });
        assertTrue(notFound, notFound.contains("document not found"));

        // 2,000 documents hold more postings than one buffer read
        String docs = main(0, new String[] { "find-docs", index, "title", "hello" });
        // One line per matching document is expected, each a number, a tab and 1, for all 2,000
        // titles.
        assertEquals(docs, 2000, countMatches(docs, "^\\d+\t1$"));
        assertFalse(docs, docs.contains(" merge "));
    }

    @Test public void mergeThenFindDocPastDocumentsWithoutTheField() throws Exception
    {
        String index = buildIndex("index", 1, 3, false);
        // eu 3 is in both indexes. Only the update's documents carry tockey.
        String update = buildIndex("update", 3, 2, true);

        main(0, new String[] { "merge", index, update });
        // After the merge, the ids are {1, 2, 3, 4}; eu 3 counts once in the set.
        assertEquals(new HashSet(Arrays.asList(new Integer[] { 1, 2, 3, 4 })), IndexUtils.getEditUnitIds(index));
        // tockey=t4 must be found even though the first documents in the merged index lack that
        // field.
        String found = main(0, new String[] { "find-doc", index, "tockey", "t4" });
        assertTrue(found, found.contains("document found"));
    }

    @Test public void commandOnFolderWithoutIndexGivesMessageAndExit2() throws Exception
    {
        // A folder with no index must give exit code 2 and a "no index at" message.
        String out = main(2, new String[] { "find-doc", _tmp.newFolder("empty").getPath(), "eu", "1" });
        assertTrue(out, out.contains("no index at"));
    }

    @Test public void updateIndexByIdFieldAndDeletions() throws Exception
    {
        String index = buildIndex("index", 1, 3, false);
        String update = buildIndex("update", 3, 2, true);
        // work[0] records totalWork, work[1] the sum of worked calls, and work[2] the number of
        // done calls.
        final int[] work = new int[3];
        ProgressMonitor monitor = new ProgressMonitor() {
            public void beginTask(String name, int totalWork) { work[0] = totalWork; }
            public void worked(int units) { work[1] += units; }
            public void done() { work[2]++; }
        };

        IndexUtils.updateIndex(index, update, "eu", monitor);
        // The monitor must report 6 units of total work, 6 units done, and done called once.
        assertArrayEquals(new int[] { 6, 6, 1 }, work);
        IndexReader reader = IndexUtils.getIndexReader(index);
        // Matching on eu, the update replaces document 3 and adds 4, so 4 documents remain. The
        // replaced 3 now has tockey t3.
        assertEquals(4, reader.numDocs());
        reader.close();
        assertEquals("t3", IndexUtils.findDocByStoredField(index, "eu", "3").get("tockey"));
        assertTrue(IndexUtils.containsIds(index, "eu", new HashSet(Arrays.asList(new Integer[] { 1, 4 }))));
        // containsIds is true only when every id is present: {1, 4} passes, while 5 is missing
        // from {4, 5}.
        assertFalse(IndexUtils.containsIds(index, "eu", new HashSet(Arrays.asList(new Integer[] { 4, 5 }))));

        IndexUtils.deleteById(index, "eu", new HashSet(Arrays.asList(new Integer[] { 1 })));
        assertEquals(new HashSet(Arrays.asList(new Integer[] { 2, 3, 4 })), IndexUtils.getEditUnitIds(index));

        // The return value counts the documents deleted. "9" matches nothing, so the set of three
        // deletes 2, which leaves no ids.
        assertEquals(1, IndexUtils.deleteDocumentsByStoredField(IndexUtils.getFSDirectory(index, false), "eu", "2"));
        assertEquals(2, IndexUtils.deleteDocumentsByStoredField(IndexUtils.getFSDirectory(index, false), "eu",
            new HashSet(Arrays.asList(new String[] { "3", "4", "9" }))));
        assertTrue(IndexUtils.getEditUnitIds(index).isEmpty());
    }

    @Test public void indexFolders() throws Exception
    {
        String index = buildIndex("index", 1, 2, false);
        try {
            // With create=true, an existing folder is refused; with false, a missing one is.
            IndexUtils.getFSDirectory(index, true);
            fail("created over an existing folder");
        } catch (IOException x) { assertTrue(x.getMessage().startsWith("index directory already exists")); }
        try {
            IndexUtils.getFSDirectory(new File(_tmp.getRoot(), "missing").getPath(), false);
            fail("opened a missing folder");
        } catch (IOException x) { assertTrue(x.getMessage().startsWith("no such index directory")); }

        // The copy must leave out the CVS folder and keep the ids {1, 2}.
        new File(index, "CVS").mkdir();
        String copy = new File(_tmp.getRoot(), "copy").getPath();
        IndexUtils.copyIndex(index, copy);
        assertFalse(new File(copy, "CVS").exists());
        assertEquals(new HashSet(Arrays.asList(new Integer[] { 1, 2 })), IndexUtils.getEditUnitIds(copy));

        // deleteIndex removes the folder itself, not only its contents.
        IndexUtils.deleteIndex(copy);
        assertFalse(new File(copy).exists());
    }

    @Test public void bareNameIsMadeInTheCurrentFolder() throws Exception
    {
        // A relative name is made against the working folder, and the finally block removes it.
        File bare = new File("bare-name-index");
        try {
            IndexUtils.getFSDirectory(bare.getPath());
            assertTrue(bare.isDirectory());
        } finally {
            bare.delete();
        }
    }
}
