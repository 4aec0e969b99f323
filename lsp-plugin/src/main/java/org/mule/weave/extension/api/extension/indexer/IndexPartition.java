package org.mule.weave.extension.api.extension.indexer;

import java.util.Collection;
import java.util.Optional;

/**
 * What one indexer holds, over all the indexed files.
 */
public interface IndexPartition<K, V> {

    Optional<V> get(K key);

    Collection<V> values();
}
