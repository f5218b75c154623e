// Stand-in for the Android support library's LruCache (support-v4, package g, ProGuard name f): hands on to
// the framework's android.util.LruCache. b(K, V) = sizeOf, a(K) = get, a(K, V) = put, a() = evictAll.
package android.support.v4.g;

import android.util.LruCache;

public class f<K, V> {

    private final LruCache<K, V> cache;

    public f(int maxSize) {
        cache = new LruCache<K, V>(maxSize) {
            @Override
            protected int sizeOf(K key, V value) {
                return b(key, value);
            }
        };
    }

    protected int b(K key, V value) {
        return 1;
    }

    public final V a(K key) {
        return cache.get(key);
    }

    public final V a(K key, V value) {
        return cache.put(key, value);
    }

    public final void a() {
        cache.evictAll();
    }
}
