package org.mule.weave.v2.sdk

import java.io.File
import java.io.InputStream
import java.net.URL
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.mule.weave.v2.parser.ast.variables.NameIdentifier

import scala.io.Source

/**
  * The text of a script or module and where it comes from.
  */
trait WeaveResource {
  def url(): String
  def content(): String
}

case class DefaultWeaveResource(url: String, content: String) extends WeaveResource

object WeaveResource {
  def apply(url: String, content: String): WeaveResource = DefaultWeaveResource(url, content)
}

object WeaveResourceFactory {

  def fromContent(content: String): WeaveResource = WeaveResource("", content)

  def fromContent(url: String, content: String): WeaveResource = WeaveResource(url, content)

  def fromFile(file: File): WeaveResource = {
    WeaveResource(file.toURI.toURL.toExternalForm, new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8))
  }

  def fromUrl(url: URL): WeaveResource = {
    val stream = url.openStream()
    try {
      fromInputStream(url.toExternalForm, stream)
    } finally {
      stream.close()
    }
  }

  /**
    * Reads the whole stream, as UTF-8; the caller closes it.
    */
  def fromInputStream(url: String, inputStream: InputStream): WeaveResource = {
    WeaveResource(url, Source.fromInputStream(inputStream, StandardCharsets.UTF_8.name()).mkString)
  }
}

/**
  * Finds the resource of a module by its name (`dw::Core` is `dw/Core.dwl`).
  */
trait WeaveResourceResolver {

  def resolve(name: NameIdentifier): Option[WeaveResource]

  def resolvePath(path: String): Option[WeaveResource]

  def resolveAll(name: NameIdentifier): Seq[WeaveResource] = resolve(name).toSeq
}

/**
  * A module loader found through the ServiceLoader implements it to be given the resolver of the project.
  */
trait WeaveResourceResolverAware {
  def resolver(resolver: WeaveResourceResolver): Unit
}

/**
  * Asks each resolver in turn: the first that finds the module wins.
  */
class ChainedWeaveResourceResolver(resolvers: Iterable[WeaveResourceResolver]) extends WeaveResourceResolver {

  override def resolve(name: NameIdentifier): Option[WeaveResource] = resolvers.toStream.flatMap(_.resolve(name)).headOption

  override def resolvePath(path: String): Option[WeaveResource] = resolvers.toStream.flatMap(_.resolvePath(path)).headOption

  override def resolveAll(name: NameIdentifier): Seq[WeaveResource] = resolvers.toSeq.flatMap(_.resolveAll(name))
}

/**
  * Finds modules as `.dwl` resources of a class loader; the context class loader when none is given.
  */
class ClassLoaderWeaveResourceResolver(classLoader: () => ClassLoader) extends WeaveResourceResolver {

  override def resolve(name: NameIdentifier): Option[WeaveResource] = resolvePath(NameIdentifierHelper.toWeaveFilePath(name, "/"))

  override def resolvePath(path: String): Option[WeaveResource] = {
    val loader = classLoader()
    Option(if (loader == null) null else loader.getResource(path.stripPrefix("/"))).map(WeaveResourceFactory.fromUrl)
  }

  override def resolveAll(name: NameIdentifier): Seq[WeaveResource] = {
    val loader = classLoader()
    if (loader == null) {
      Seq()
    } else {
      val urls = loader.getResources(NameIdentifierHelper.toWeaveFilePath(name, "/"))
      var result = Seq[WeaveResource]()
      while (urls.hasMoreElements) {
        result = result :+ WeaveResourceFactory.fromUrl(urls.nextElement())
      }
      result
    }
  }
}

object ClassLoaderWeaveResourceResolver {

  /**
    * The context class loader of the calling thread, else the loader of the front end.
    */
  def apply(): ClassLoaderWeaveResourceResolver = new ClassLoaderWeaveResourceResolver(() => {
    val context = Thread.currentThread().getContextClassLoader
    if (context != null) context else classOf[ClassLoaderWeaveResourceResolver].getClassLoader
  })

  def apply(classLoader: ClassLoader): ClassLoaderWeaveResourceResolver = new ClassLoaderWeaveResourceResolver(() => classLoader)

  def contextClassloaderOnly: ClassLoaderWeaveResourceResolver = new ClassLoaderWeaveResourceResolver(() => Thread.currentThread().getContextClassLoader)
}

object NameIdentifierHelper {

  val WEAVE_EXTENSION = ".dwl"

  /**
    * `dw::core::Strings` gives `dw/core/Strings.dwl`, with the platform's separator unless one is given.
    */
  def toWeaveFilePath(name: NameIdentifier): String = toWeaveFilePath(name, File.separator)

  def toWeaveFilePath(name: NameIdentifier, separator: String): String = {
    name.nameElements().mkString(separator) + WEAVE_EXTENSION
  }
}
