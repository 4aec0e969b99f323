/*
 * Keeps log messages in memory rather than writing them out. Each log call appends an entry
 * holding its level and a creation timestamp to a shared list, and any entry can be turned into a
 * DataWeave object with level, timestamp and message fields.
 */
package org.mule.weave.v2.model.service

import java.time.LocalDateTime

import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.values.{KeyValue, ObjectValue, StringValue}

import scala.collection.mutable.ListBuffer

class InMemoryLoggingService extends LoggingService {

  /**
   * The default timestamp is taken when the entry is built, as a local date-time with no zone.
   */
  case class LogEntry(logLevel: String, message: String, timestamp: String = LocalDateTime.now().toString) {
    override def toString: String = s"$logLevel: $message"

    def toDwValue: ObjectValue = {
      ObjectValue(Array(
        KeyValuePair(KeyValue("level"), StringValue(logLevel)),
        KeyValuePair(KeyValue("timestamp"), StringValue(timestamp)),
        KeyValuePair(KeyValue("message"), StringValue(message))
      ))
    }
  }

  /**
   * Entries stay in call order, and this class never removes them.
   */
  val logs: ListBuffer[LogEntry] = ListBuffer()

  /**
   * Callers that check this before logging always reach logInfo.
   */
  override def isInfoEnabled(): Boolean = true

  override def logInfo(msg: String): Unit = {
    logs += LogEntry("INFO", msg)
  }

  override def logError(msg: String): Unit = {
    logs += LogEntry("ERROR", msg)
  }

  override def logWarn(msg: String): Unit = {
    logs += LogEntry("WARN", msg)
  }
}
