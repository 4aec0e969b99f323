package org.mule.weave.v2.parser.phase

/**
  * Gives the services the phases may ask for, by their class.
  */
trait ParsingServiceManagerProvider {
  def lookup[T](service: Class[T]): Option[T]
}

/**
  * The services the caller hands in, each under its class.
  */
class UserDefinedParsingServiceManagerProvider(services: Map[Class[_], Any]) extends ParsingServiceManagerProvider {
  override def lookup[T](service: Class[T]): Option[T] = services.get(service).map(service.cast)
}

object EmptyParsingServiceManagerProvider extends ParsingServiceManagerProvider {
  override def lookup[T](service: Class[T]): Option[T] = None
}

class ParsingServiceManager(provider: ParsingServiceManagerProvider) {
  def lookup[T](service: Class[T]): Option[T] = provider.lookup(service)
}

object ParsingServiceManager {
  def apply(): ParsingServiceManager = new ParsingServiceManager(EmptyParsingServiceManagerProvider)
}
