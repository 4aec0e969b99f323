package org.mule.weave.v2.core.io
import org.mule.weave.v2.core.io.service.WorkingDirectoryService

import java.io.{File, InputStream, RandomAccessFile}
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.util.logging.{Level, Logger}
import org.mule.weave.v2.model.EvaluationContext

/**
  * A SeekableStream that is based on a file, it loads bytes lazily, i.e.: load them when they are required
  *
  * @param randomAccessFile the random access file where the bytes are loaded
  * @param id a String that allows to identifies the stream
  * @param backendFile the backend file where the bytes are being saved
  * @param memoryService the memory Service
  * @param tmpFile the tmpFile where the bytes are saved
  * @param fileService the service that is used to handle the files
  */
class RandomAccessFileSeekableStream(val randomAccessFile: RandomAccessFile,
                                     override val id: String,
                                     val backendFile: File,
                                     val memoryService: MemoryService,
                                     val initialBuffer: Option[ByteBuffer] = None,
                                     val delegateStream: Option[InputStream] = None,
                                     tmpFile: Option[File] = None,
                                     workingDirService: WorkingDirectoryService)
  extends InputStream with DelegateSeekableStream {

  import RandomAccessFileSeekableStream._

  final val delegateChanel = delegateStream.map(x => Channels.newChannel(x))
  final var deleteOnFinalize = true

  /**
   * Copies any initial bytes into the pooled buffer. flip() makes them readable, and with no
   * initial bytes the buffer ends up empty (limit 0).
   */
  override def initByteBuffer: ByteBuffer = {
    val byteBuffer = memoryService.take(id)
    if (initialBuffer.isDefined) {
      byteBuffer.put(initialBuffer.get)
      bufferLimit = initialBuffer.get.limit()
    }
    byteBuffer.flip()
    byteBuffer
  }

  /**
   * Keeps the tmp file if the stream is collected while still open, and returns this for chaining.
   */
  def avoidDeleteOnFinalize(): RandomAccessFileSeekableStream = {
    this.deleteOnFinalize = false
    this
  }

  /**
   * Reads from the file first. Once the file is exhausted, it pulls from the delegate and appends
   * those bytes to the file, so a later seek back finds them on disk. flip() switches the buffer
   * from filling to draining before the write.
   */
  override protected def loadFromDelegate(): Int = {
    assertNotClosed()
    var result = randomAccessFile.getChannel.read(buffer)
    if (result < 0 && delegateChanel.isDefined) {
      result = delegateChanel.get.read(buffer)
      if (result >= 0) {
        buffer.flip()
        randomAccessFile.getChannel.write(buffer)
      }
    }
    result
  }

  override protected def seekDelegate(position: Long): Unit = {
    assertNotClosed()
    randomAccessFile.seek(position)
  }

  override def close(): Unit = {
    this.doClose()
  }

  private def doClose(deleteAsync: Boolean = true, deleteFile: Boolean = true): Unit = {
    // super.close() marks the stream closed, so a repeated close does nothing.
    if (isOpen) {
      super.close()
      if (delegateStream.isDefined) {
        delegateStream.get.close()
      }
      randomAccessFile.close()
      if (buffer != null) {
        memoryService.release(buffer, id)
      }
      bufferLimit = 0
      if (deleteFile && tmpFile.isDefined) {
        val fileDeleted = workingDirService.releaseBufferFile(tmpFile.get, asyncMode = deleteAsync)
        // releaseBufferFile returns false when the file could not be removed.
        if (!fileDeleted) {
          LOGGER.log(Level.WARNING, s"Unable to delete tmp file ${
            fileName()
          }.")
        }
      }
    }
  }

  private def fileName(): String = {
    if (tmpFile.isDefined) {
      tmpFile.get.getPath
    } else {
      "No file name"
    }
  }

  override def finalize(): Unit = {
    if (isOpen) {
      if (this.deleteOnFinalize) {
        println(s"[warning] RandomAccessFileSeekableStream(fileName: `${
          fileName()
        }` is being GCed but is still open. It is going to be closed to avoid tmp leaks.")
      }
      // Closes synchronously on the finalizer thread. Throwable is caught so super.finalize()
      // still runs.
      try {
        // closes synchronously, deleting the file only when deleteOnFinalize is set
        this.doClose(deleteAsync = false, deleteFile = this.deleteOnFinalize)
      } catch {
        case e: Throwable => {
          e.printStackTrace()
        }
      }
    }
    super.finalize()
  }

  private def isOpen: Boolean = !isClosed()

  override def inMemoryStream(): Boolean = false

  /**
   * -1 means not yet computed; size() caches the value after the first call.
   */
  var length: Long = -1

  override def size(): Long = {
    if (length == -1) {
      if (delegateStream.isEmpty) {
        length = this.backendFile.length()
      } else {
        // With a delegate, the full size is known only after draining it into the file. The
        // caller's read position is restored afterwards.
        val previousPosition = position()
        loadFully()
        seek(previousPosition)
        length = randomAccessFile.length()
      }
    }
    length
  }

  override def close(deleteFile: Boolean): Unit = {
    doClose(deleteFile = deleteFile)
  }

  override def spinOff()(implicit ctx: EvaluationContext): SeekableStream = {
    new SpinOffDelegateSeekableStream(this, ctx.serviceManager.memoryService)
  }
}

object RandomAccessFileSeekableStream {

  val LOGGER: Logger = Logger.getLogger(classOf[RandomAccessFileSeekableStream].getName)

}
