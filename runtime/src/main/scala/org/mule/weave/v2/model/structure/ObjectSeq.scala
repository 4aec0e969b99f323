package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.model.values.Value

/**
 * The fields of an object, in order; keys may repeat. Lazy implementations (readers) only read as far
 * as a selection needs.
 */
trait ObjectSeq {

  def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair]

  def toStream()(implicit ctx: EvaluationContext): Stream[KeyValuePair] = toIterator().toStream

  def toSeq()(implicit ctx: EvaluationContext): Seq[KeyValuePair] = toIterator().toVector

  def toArray()(implicit ctx: EvaluationContext): Array[KeyValuePair] = toIterator().toArray

  def size()(implicit ctx: EvaluationContext): Long = IteratorHelper.sizeOf(toIterator())

  def isEmpty()(implicit ctx: EvaluationContext): Boolean = !toIterator().hasNext

  /**
   * The field at index, or null past the end.
   */
  def apply(index: Long)(implicit ctx: EvaluationContext): KeyValuePair = IteratorHelper.valueAt(index, toIterator())

  /**
   * The first field whose key matches (see QualifiedName.matches), or null.
   */
  def selectKeyValue(key: Value[QualifiedName])(implicit ctx: EvaluationContext): KeyValuePair = {
    val name = key.evaluate
    toIterator().find(kv => name.matches(kv._1.evaluate)).orNull
  }

  def keyValueOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[KeyValuePair] = Option(selectKeyValue(key))

  def selectValue(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Value[_] = {
    val kv = selectKeyValue(key)
    if (kv == null) null else kv._2
  }

  /**
   * `.*key`: every field with that key, None when there is none.
   */
  def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq] = {
    val name = key.evaluate
    val all = toIterator().filter(kv => name.matches(kv._1.evaluate)).toVector
    if (all.isEmpty) None else Some(ObjectSeq(all))
  }

  def attributeOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[Value[NameSeq]] = {
    keyValueOf(key).flatMap(kv => kv._1 match {
      case k: KeyValue => k.attributes
      case _           => None
    })
  }

  /**
   * `obj - "key"`: every field but those with that key.
   */
  def removeKey(keyNameToRemove: QualifiedName)(implicit ctx: EvaluationContext): ObjectSeq = {
    ObjectSeq(toIterator().filterNot(kv => keyNameToRemove.matches(kv._1.evaluate)).toVector, materialized, eagerMaterialized)
  }

  def onlySimpleKeys(): Boolean = false

  def materialized: Boolean = false

  def eagerMaterialized: Boolean = false

  def materialize()(implicit ctx: EvaluationContext): ObjectSeq = {
    if (materialized) this else ObjectSeq(toIterator().map(_.materialize()).toVector, materialized = true)
  }
}

/**
 * An object read once from an iterator: the fields are kept as they are read, so it can be walked
 * again.
 */
class IteratorObjectSeq(iterator: Iterator[KeyValuePair]) extends ObjectSeq {
  private lazy val stream = iterator.toStream

  override def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair] = stream.iterator
}

class SeqObjectSeq(seq: IndexedSeq[KeyValuePair], override val materialized: Boolean, override val eagerMaterialized: Boolean) extends ObjectSeq {

  override def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair] = seq.iterator

  override def toSeq()(implicit ctx: EvaluationContext): Seq[KeyValuePair] = seq

  override def size()(implicit ctx: EvaluationContext): Long = seq.size

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = seq.isEmpty

  override def apply(index: Long)(implicit ctx: EvaluationContext): KeyValuePair = {
    if (index >= 0 && index < seq.size) seq(index.toInt) else null
  }
}

object ObjectSeq {

  def empty: ObjectSeq = ObjectSeq(Vector())

  def apply(seq: Seq[KeyValuePair]): ObjectSeq = apply(seq, false, false)

  def apply(seq: Seq[KeyValuePair], materialized: Boolean): ObjectSeq = apply(seq, materialized, false)

  def apply(seq: Seq[KeyValuePair], materialized: Boolean, eagerMaterialized: Boolean): ObjectSeq = {
    new SeqObjectSeq(seq.toIndexedSeq, materialized, eagerMaterialized)
  }

  /**
   * singleObject: the fields of one element (a reader's node), streaming: read lazily as walked.
   */
  def apply(seq: Seq[KeyValuePair], singleObject: Boolean = false, streaming: Boolean = false, materialized: Boolean = false): ObjectSeq = {
    if (streaming) new IteratorObjectSeq(seq.iterator) else apply(seq, materialized, false)
  }

  def apply(iterator: Iterator[KeyValuePair]): ObjectSeq = new IteratorObjectSeq(iterator)

  def apply(entry: KeyValuePair): ObjectSeq = apply(Vector(entry))

  def apply(entries: Map[String, Value[_]]): ObjectSeq = apply(entries.toSeq.map(e => KeyValuePair(KeyValue(e._1), e._2)))
}

/**
 * Fields computed when asked for rather than held.
 */
trait LazyObjectSeq extends ObjectSeq

trait AlreadyMaterializedObjectSeq extends ObjectSeq {
  override def materialized: Boolean = true

  override def materialize()(implicit ctx: EvaluationContext): ObjectSeq = this
}

/**
 * Walks the fields by index, for implementations that are indexed.
 */
trait IndexAwareIteratorObjectSeq extends ObjectSeq {
  override def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair] = {
    val total = size()
    Iterator.iterate(0L)(_ + 1).takeWhile(_ < total).map(i => apply(i))
  }
}

class IteratorNameSeq(iterator: Iterator[NameValuePair]) extends NameSeq {
  private lazy val stream = iterator.toStream

  override def toIterator(): Iterator[NameValuePair] = stream.iterator
}
