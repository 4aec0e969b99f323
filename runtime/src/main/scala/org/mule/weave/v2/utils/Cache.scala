package org.mule.weave.v2.utils

import java.util.concurrent.ConcurrentHashMap

/**
 * A map filled on demand: the first `get` of a key computes its value, later ones reuse it.
 */
class BasicCache[K, V] {
  private val entries = new ConcurrentHashMap[K, V]()

  def get(key: K, loader: K => V): V = entries.computeIfAbsent(key, k => loader(k))
}

case class CacheBuilder[K, V]() {
  def build(): BasicCache[K, V] = new BasicCache[K, V]()
}
