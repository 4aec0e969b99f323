/*
 * Keeps one indexer's entries per file URL in a concurrent map. index replaces a file's entries,
 * removeEntries drops them, and the lookups search the entries of all files together, so indexing
 * threads and readers can use the partition at the same time.
 */
package org.mule.weave.extension.plugin.services.indexer;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.mule.weave.extension.api.extension.indexer.IndexPartition;
import org.mule.weave.extension.api.extension.indexer.IndexerExtension;
import org.mule.weave.v2.api.tooling.ast.DWAstNode;

/**
 * What one indexer found, file by file.
 */
public class DefaultIndexPartition<K, V> implements IndexPartition<K, V> {

    private final IndexerExtension<K, V> indexer;
    private final Map<String, Map<K, V>> entriesByUrl = new ConcurrentHashMap<>();

    public DefaultIndexPartition(IndexerExtension<K, V> indexer) {
        this.indexer = indexer;
    }

    public void index(String url, DWAstNode node) {
        // The indexer's map is copied into an immutable one, so later changes to it don't reach
        // the partition; a null key or value makes Map.copyOf throw.
        entriesByUrl.put(url, Map.copyOf(indexer.index(url, node)));
    }

    public void removeEntries(String url) {
        // Afterwards get and values no longer see anything from this file.
        entriesByUrl.remove(url);
    }

    @Override
    public Optional<V> get(K key) {
        // When two files hold the same key, the map's iteration order decides which value comes
        // back.
        return entriesByUrl.values().stream().filter(entries -> entries.containsKey(key)).map(entries -> entries.get(key)).findFirst();
    }

    @Override
    public Collection<V> values() {
        // Values from all files are concatenated, and duplicates are kept.
        return entriesByUrl.values().stream().flatMap(entries -> entries.values().stream()).collect(Collectors.toList());
    }
}
