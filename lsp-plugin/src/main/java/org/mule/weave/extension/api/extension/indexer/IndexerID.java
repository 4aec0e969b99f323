package org.mule.weave.extension.api.extension.indexer;

import java.util.Objects;

/**
 * Names an index partition; K and V are the types of its keys and values.
 */
public class IndexerID<K, V> {

    private final String id;

    public IndexerID(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IndexerID && id.equals(((IndexerID<?, ?>) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
