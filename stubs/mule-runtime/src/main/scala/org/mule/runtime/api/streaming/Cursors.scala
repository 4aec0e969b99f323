// Stand-in for the integration runtime's streaming API (org.mule.runtime.api.streaming.*): providers of repeatable cursors over streamed content.
package org.mule.runtime.api.streaming.`object` {

  import java.io.Closeable

  trait CursorIterator[T] extends java.util.Iterator[T] with Closeable

  /**
    * Each cursor it opens iterates the items from the first one.
    */
  trait CursorIteratorProvider {
    def openCursor(): CursorIterator[_]
  }

}

package org.mule.runtime.api.streaming.bytes {

  import java.io.InputStream

  /**
    * Each cursor it opens reads the bytes from the first one.
    */
  trait CursorStreamProvider {
    def openCursor(): InputStream

    def close(): Unit
  }

}
