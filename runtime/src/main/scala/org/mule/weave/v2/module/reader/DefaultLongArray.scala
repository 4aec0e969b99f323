/*
 * Growable long array that starts as an in-memory LongArray and, once it reaches a size threshold,
 * copies its contents into a PersistedLongArray and forwards every later call there.
 */
package org.mule.weave.v2.module.reader

class DefaultLongArray(exp: Int = 10) extends ILongArray {

  var delegate: ILongArray = new LongArray(exp)

  /**
   * Copies every current element in order before swapping the delegate, so indices stay the same
   * after the switch.
   */
  def changeToPersistedBuffer(): Unit = {
    val persistedBuffer = new PersistedLongArray()
    delegate.foreach { elem =>
      persistedBuffer += elem
    }
    delegate = persistedBuffer
  }

  override def +=(elem: Long): DefaultLongArray = {
    // Switches when the array already holds exactly bufferSizeInLongs before this append; with the
    // default 1536 * 1024 bytes that is 196608 longs.
    val shouldChangeToPersisted = size == DefaultLongArray.bufferSizeInLongs && !isPersisted
    if (shouldChangeToPersisted) {
      changeToPersistedBuffer()
    }
    delegate += elem
    this
  }

  override def ++=(elems: Array[Long]): DefaultLongArray = {
    // A batch switches as soon as the total would pass the threshold, e.g. 196600 held plus 10
    // new.
    val shouldChangeToPersisted = size + elems.length > DefaultLongArray.bufferSizeInLongs && !isPersisted
    if (shouldChangeToPersisted) {
      changeToPersistedBuffer()
    }
    delegate ++= elems
    this
  }

  override def clear(): Unit = delegate.clear()

  override def update(idx: Long, elem: Long): Unit = delegate.update(idx, elem)

  override def size: Long = delegate.size

  override def apply(idx: Long): Long = delegate.apply(idx)

  override def close(): Unit = delegate.close()

  override def last: Long = delegate.last

  override def isPersisted: Boolean = delegate.isPersisted

  override def indexWhere(p: Long => Boolean, from: Long): Long = delegate.indexWhere(p, from)
}

object DefaultLongArray {
  val LONG_SIZE = 8
  val bufferSize: Int = Integer.getInteger("com.garletia.dw.indexsize", 1536 * 1024)
  val bufferSizeInLongs = bufferSize / LONG_SIZE
}
