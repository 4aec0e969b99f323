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
    // Parented on the agent's own loader, so the runtime's modules (dw::Core) stay visible beside these paths.
    val classLoader: URLClassLoader = new URLClassLoader(urls.toArray, getClass.getClassLoader)
    currentThread.setContextClassLoader(classLoader)
    try {
      callback()
    } finally {
      // Runs even when the callback throws, so the thread never keeps this request's loader,
      // and its jar files are closed.
      currentThread.setContextClassLoader(currentClassLoader)
      classLoader.close()
    }
  }
}
