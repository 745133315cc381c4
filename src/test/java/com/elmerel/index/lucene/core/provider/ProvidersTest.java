/*
 * Tests the index entry providers in isolation. A shared in-memory H2 table feeds
 * ResultSetIndexEntryProvider, while MockIndexEntryProvider lists feed the two merging providers.
 * drain reads each provider through open, hasNext/next and close. The last test also subclasses
 * IndexEntryKeyComparator to pin down its ordering and equality rules.
 */
package com.elmerel.index.lucene.core.provider;

import com.elmerel.index.lucene.core.IndexEntry;
import com.elmerel.index.lucene.core.IndexEntryProvider;
import com.elmerel.index.lucene.core.ProviderException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class ProvidersTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes. The
     * table made in createArticles therefore survives for the tests, which open their own
     * connections.
     */
    private static final String URL = "jdbc:h2:mem:providers;DB_CLOSE_DELAY=-1";
    /**
     * TITLE is aliased to HEADLINE so the test can check that entries are keyed by column label.
     * ORDER BY ID fixes the row order that the list indexes rely on.
     */
    private static final String SQL = "SELECT ID, TITLE AS HEADLINE, BODY FROM ARTICLES ORDER BY ID";
    /**
     * A single key field, "k", is shared by the merging providers and the comparator.
     */
    private static final List KEY = Arrays.asList(new String[] { "k" });

    @BeforeClass public static void createArticles() throws Exception
    {
        Connection connection = DriverManager.getConnection(URL);
        connection.createStatement().execute("CREATE TABLE ARTICLES (ID INT, TITLE VARCHAR(100), BODY CLOB)");
        PreparedStatement insert = connection.prepareStatement("INSERT INTO ARTICLES VALUES (?, ?, ?)");
        insert.setInt(1, 1); insert.setString(2, "First"); insert.setString(3, "first line\nsecond line");
        insert.executeUpdate();
        insert.setInt(1, 2); insert.setString(2, "Second"); insert.setString(3, "only line");
        insert.executeUpdate();
        // Row 3 has a NULL CLOB, which must come back as null data, not as an empty string.
        insert.setInt(1, 3); insert.setString(2, "Third"); insert.setNull(3, java.sql.Types.CLOB);
        insert.executeUpdate();
    }

    /** Entry k=key, a=data. */
    private static IndexEntry entry(String key, String data)
    {
        IndexEntry entry = new IndexEntry();
        // Leaving out "k" when the key is null makes an entry with no key at all, for the
        // missing-key cases.
        if (key != null) { entry.addDataSource("k", key); }
        entry.addDataSource("a", data);
        return entry;
    }

    private static List drain(IndexEntryProvider provider) throws ProviderException
    {
        List entries = new ArrayList();
        provider.open();
        while (provider.hasNext()) { entries.add(provider.next()); }
        provider.close();
        return entries;
    }

    @Test public void resultSetRowsBecomeEntriesNamedByColumnLabel() throws Exception
    {
        List entries = drain(new ResultSetIndexEntryProvider(URL, "org.h2.Driver", SQL));
        assertEquals(3, entries.size());
        IndexEntry first = (IndexEntry)entries.get(0);
        assertEquals("1", first.getData("ID"));
        assertEquals("First", first.getData("HEADLINE"));
        // The newline stored in the CLOB is expected to come back as a single space.
        assertEquals("first line second line", first.getData("BODY"));
        assertEquals("Second", ((IndexEntry)entries.get(1)).getData("HEADLINE"));
        assertNull(((IndexEntry)entries.get(2)).getData("BODY"));

        // The constructor that takes a Connection must give the same rows as the URL-and-driver
        // constructor.
        List fromConnection = drain(new ResultSetIndexEntryProvider(DriverManager.getConnection(URL), SQL));
        assertEquals("only line", ((IndexEntry)fromConnection.get(1)).getData("BODY"));
    }

    /**
     * Neither constructor throws. An unknown driver or bad SQL is only reported by open(), each
     * with its own message.
     */
    @Test public void badDriverOrSqlFailsAtOpen()
    {
        try {
            new ResultSetIndexEntryProvider(URL, "no.such.Driver", SQL).open();
            fail("opened with an unknown driver");
        } catch (ProviderException x) { assertTrue(x.getMessage().contains("no.such.Driver")); }
        try {
            new ResultSetIndexEntryProvider(URL, "org.h2.Driver", "SELECT * FROM NO_SUCH_TABLE").open();
            fail("opened with bad SQL");
        } catch (ProviderException x) { assertEquals("failed to execute query correctly", x.getMessage()); }
    }

    @Test public void mockProviderIsFirstInFirstOutFilledEitherWay()
    {
        // Both ways of filling the mock give first-in, first-out order; "added" is read once, only
        // to check that addIndexEntry keeps that order.
        IndexEntry a = entry("1", "a"), b = entry("2", "b");
        MockIndexEntryProvider added = new MockIndexEntryProvider();
        added.addIndexEntry(a);
        added.addIndexEntry(b);
        MockIndexEntryProvider given = new MockIndexEntryProvider(Arrays.asList(new IndexEntry[] { a, b }));
        assertSame(a, added.next());
        assertSame(a, given.next());
        assertSame(b, given.next());
        assertFalse(given.hasNext());
    }

    /**
     * The two adjacent entries with k=1 merge into one, with their "a" values joined by a space
     * ("x y"). k=2 stays alone, giving 2 entries.
     */
    @Test public void mergingProviderMergesRunsOfEqualKeys() throws Exception
    {
        List entries = drain(new IndexEntryMergingProvider(new MockIndexEntryProvider(Arrays.asList(
            new IndexEntry[] { entry("1", "x"), entry("1", "y"), entry("2", "z") })), KEY));
        assertEquals(2, entries.size());
        assertEquals("1", ((IndexEntry)entries.get(0)).getData("k"));
        assertEquals("x y", ((IndexEntry)entries.get(0)).getData("a"));
        assertEquals("z", ((IndexEntry)entries.get(1)).getData("a"));
    }

    /**
     * Each input is already in key order. The output interleaves them numerically, so 9 comes
     * before 10, where string order would put "10" first. Key 1 from both inputs merges to "x y",
     * with the first provider's value first.
     */
    @Test public void providerMergingProviderMergesInNumericalKeyOrder() throws Exception
    {
        IndexEntryProvider one = new MockIndexEntryProvider(Arrays.asList(
            new IndexEntry[] { entry("1", "x"), entry("9", "nine") }));
        IndexEntryProvider two = new MockIndexEntryProvider(Arrays.asList(
            new IndexEntry[] { entry("1", "y"), entry("2", "two"), entry("10", "ten") }));
        List entries = drain(new ProviderMergingProvider(Arrays.asList(new IndexEntryProvider[] { one, two }), KEY));
        StringBuffer order = new StringBuffer();
        for (int i = 0; i < entries.size(); i++) {
            IndexEntry entry = (IndexEntry)entries.get(i);
            order.append(entry.getData("k")).append("=").append(entry.getData("a")).append(";");
        }
        assertEquals("1=x y;2=two;9=nine;10=ten;", order.toString());
    }

    @Test public void missingOrNonNumericKeyGivesProviderException() throws Exception
    {
        // The three key pairs are: missing on the first provider, missing on the second, and the
        // non-numeric "one". Each must fail on the very first next().
        String[][] pairs = { { null, "1" }, { "1", null }, { "one", "1" } };
        for (int i = 0; i < pairs.length; i++) {
            IndexEntryProvider merged = new ProviderMergingProvider(Arrays.asList(new IndexEntryProvider[] {
                new MockIndexEntryProvider(Arrays.asList(new IndexEntry[] { entry(pairs[i][0], "x") })),
                new MockIndexEntryProvider(Arrays.asList(new IndexEntry[] { entry(pairs[i][1], "y") })) }), KEY);
            try {
                merged.next();
                fail("no ProviderException for keys " + pairs[i][0] + ", " + pairs[i][1]);
            } catch (ProviderException x) { ; }
        }

        // a caller's subclass of IndexEntryKeyComparator: numeric order, string equality
        IndexEntryKeyComparator comparator = new IndexEntryKeyComparator(KEY) { };
        // Ordering is numeric: 9 < 10.
        assertTrue(comparator.compareKeys(entry("9", "x"), entry("10", "y")) < 0);
        // Equality is by string, so "07" and "7" are not equal even though they compare as the
        // same number.
        assertFalse(comparator.keysEqual(entry("07", "x"), entry("7", "y")));
        try {
            comparator.compareKeys(entry("x", "x"), entry("1", "y"));
            fail("no ProviderException for a non-numeric key");
        } catch (ProviderException x) { ; }
    }
}
