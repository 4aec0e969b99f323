package org.mule.weave.v2.model.structure

/**
 * A key or attribute name, with its namespace when it has one (`ns0#name`).
 */
case class QualifiedName(name: String, namespace: Option[Namespace]) {

  def emptyNamespace: Boolean = namespace.isEmpty

  /**
   * Selection rule: the local names must be the same; the namespace only counts when the selector
   * gives one (`payload.a` finds `ns0#a`, `payload.ns1#a` does not).
   */
  def matches(other: QualifiedName): Boolean = {
    name == other.name && (namespace.isEmpty || other.namespace.isEmpty || namespace.get.uri == other.namespace.get.uri)
  }

  override def toString: String = namespace.map(ns => s"${ns.prefix}#$name").getOrElse(name)
}
