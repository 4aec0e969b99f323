/*
 * Service that hands out the index partition an indexer filled, keyed by its IndexerID. The ID's
 * type parameters carry through to the partition.
 */
package org.mule.weave.extension.api.services.indexer;

import org.mule.weave.extension.api.extension.indexer.IndexPartition;
import org.mule.weave.extension.api.extension.indexer.IndexerID;
import org.mule.weave.extension.api.services.WeaveService;

public interface IndexService extends WeaveService {

    <K, V> IndexPartition<K, V> partitionOf(IndexerID<K, V> id);
}
