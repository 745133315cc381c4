/*
 * Orders Strings by their decimal int value, so "9" comes before "10"; any other text throws
 * NumberFormatException.
 */
package com.elmerel.index.lucene.core.provider;

import java.util.Comparator;

public class IntAsStringComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        int key1 = Integer.parseInt((String)o1);
        int key2 = Integer.parseInt((String)o2);
        return (key1 < key2) ? -1 : ((key1 == key2) ? 0 : 1);
    }
}
