// Stand-in of a neighbouring module: an unmodifiable map, handed on to Guava.
package kd.wtc.wtbs.common.util.third.collect;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public final class ImmutableMap<K, V> extends AbstractMap<K, V> {
    private final Map<K, V> delegate;

    private ImmutableMap(Map<K, V> delegate) {
        this.delegate = delegate;
    }

    public static <K, V> ImmutableMap<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3) {
        return new ImmutableMap<>(com.google.common.collect.ImmutableMap.of(k1, v1, k2, v2, k3, v3));
    }

    @Override
    public V get(Object key) {
        return delegate.get(key);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return delegate.entrySet();
    }
}
