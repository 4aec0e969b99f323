package org.mule.weave.v2.agent.server.util

import java.io.File
import java.net.URLClassLoader

object WeaveRuntimeUtils {

  // Runs the callback with an isolated context class loader built from the given classpath, if any.
  def runWithinClasspath[T](classpath: Array[String])(callback: () => T): T = {
    if (classpath == null) {
      return callback()
    }
    val currentThread: Thread = Thread.currentThread()
    val currentClassLoader: ClassLoader = currentThread.getContextClassLoader
    val urls = classpath.toSeq.map(path => new File(path).toURI.toURL)
    // A null parent delegates only to the bootstrap loader, so classes resolve from these paths or
    // the JDK, not the agent's own classpath.
    val classLoader: ClassLoader = new URLClassLoader(urls.toArray, null)
    currentThread.setContextClassLoader(classLoader)
    try {
      callback()
    } finally {
      // Runs even when the callback throws, so the thread never keeps this request's loader.
      currentThread.setContextClassLoader(currentClassLoader)
    }
  }
}
