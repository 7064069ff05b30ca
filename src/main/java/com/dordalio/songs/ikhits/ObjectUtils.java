/*
 * Equality test that treats two nulls as equal and never calls equals on null.
 */
package com.dordalio.songs.ikhits;

final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    static boolean areEqual(Object a, Object b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
