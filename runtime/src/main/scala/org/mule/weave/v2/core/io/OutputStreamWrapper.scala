package org.mule.weave.v2.core.io

import java.io.BufferedOutputStream
import java.io.OutputStream

import org.mule.weave.v2.model.service.SettingsService

/**
 * What a writer's output stream is wrapped in before it is written to (FileHelper.wrapOutputStream).
 */
trait OutputStreamWrapper {
  def wrap(os: OutputStream): OutputStream
}

/**
 * Writes straight to the stream.
 */
class DefaultOutputStreamWrapper extends OutputStreamWrapper {
  override def wrap(os: OutputStream): OutputStream = os
}

/**
 * Keeps up to maxSize bytes (the working directory's maxOutputBufferSize) in memory before they go to the stream.
 */
class LimitedOutputStreamWrapper(maxSize: Int, settingsService: SettingsService) extends OutputStreamWrapper {
  override def wrap(os: OutputStream): OutputStream = if (maxSize > 0) new BufferedOutputStream(os, maxSize) else os
}
