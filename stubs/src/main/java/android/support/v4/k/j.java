// Replacement for android.support.v4.k.j (obfuscated support library name, not served by any registry we reach): LRU cache over android.util.LruCache.
package android.support.v4.k;

import android.util.LruCache;

public class j<K, V> extends LruCache<K, V>
{
    public j(int maxSize)
    {
        super(maxSize);
    }

    @Override
    protected int sizeOf(K key, V value)
    {
        return b(key, value);
    }

    /** Size of one entry in the units of maxSize; 1 by default. */
    protected int b(K key, V value)
    {
        return 1;
    }

    /** Removes every entry. */
    public final void a()
    {
        evictAll();
    }

    /** Cached value for key, or null. */
    public final V a(K key)
    {
        return get(key);
    }

    /** Stores value under key; returns the previous value. */
    public final V a(K key, V value)
    {
        return put(key, value);
    }

    /** Removes key; returns its value. */
    public final V b(K key)
    {
        return remove(key);
    }
}
