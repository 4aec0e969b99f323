// Stand-in for the integration runtime that hosts the expression-language service: the shortest program that plays
// its part. It finds the service providers as the runtime does, injects its own services into them, and evaluates
// an expression file on a payload file with a `variables` binding and a function binding; then it lists the data
// formats of the capabilities service and the output type the metadata resolver gives for the expression.
package org.mule.runtime.host

import java.io.InputStream
import java.lang.reflect.ParameterizedType
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Optional
import java.util.ServiceLoader
import java.util.concurrent.ScheduledThreadPoolExecutor

import javax.inject.Inject
import org.mule.metadata.api.model.MetadataFormat
import org.mule.metadata.api.model.SimpleType
import org.mule.metadata.message.MuleEventMetadataTypeBuilder
import org.mule.metadata.message.el.ExpressionLanguageMetadataTypeResolver
import org.mule.metadata.message.el.ExpressionLanguageMetadataTypeResolver.MessageCallback
import org.mule.runtime.api.config.FeatureFlaggingService
import org.mule.runtime.api.config.MuleRuntimeFeature
import org.mule.runtime.api.el._
import org.mule.runtime.api.memory.management.MemoryManagementService
import org.mule.runtime.api.memory.provider.ByteBufferPoolConfiguration
import org.mule.runtime.api.memory.provider.ByteBufferProvider
import org.mule.runtime.api.memory.provider.`type`.ByteBufferType
import org.mule.runtime.api.meta.MuleVersion
import org.mule.runtime.api.metadata.DataType
import org.mule.runtime.api.metadata.MediaType
import org.mule.runtime.api.metadata.TypedValue
import org.mule.runtime.api.scheduler.Scheduler
import org.mule.runtime.api.scheduler.SchedulerConfig
import org.mule.runtime.api.scheduler.SchedulerService
import org.mule.runtime.api.service.ServiceProvider
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider

import scala.collection.JavaConverters._
import scala.collection.mutable

object ExpressionLanguageHost {

  /**
    * Schedulers on daemon threads, so that the host ends once its work is done.
    */
  object HostSchedulerService extends SchedulerService {
    override def ioScheduler(config: SchedulerConfig): Scheduler = {
      // One thread whatever the config asks for, with only its name used, unlike the runtime,
      // whose IO scheduler runs tasks on many threads.
      new ScheduledThreadPoolExecutor(1, (task: Runnable) => {
        val thread = new Thread(task, config.getSchedulerName())
        thread.setDaemon(true)
        thread
      }) with Scheduler
    }
  }

  /**
    * Heap or direct buffers; released ones are lent again.
    */
  object HostMemoryManagementService extends MemoryManagementService {
    override def getByteBufferProvider(name: String, bufferType: ByteBufferType, poolConfiguration: ByteBufferPoolConfiguration): ByteBufferProvider = new ByteBufferProvider {
      private val released = mutable.ArrayBuffer[ByteBuffer]()

      override def getBuffer(capacity: Int): ByteBuffer = synchronized {
        released.find(_.capacity() >= capacity).map(buffer => {
          released -= buffer
          buffer.clear()
          buffer
        }).getOrElse(if (bufferType == ByteBufferType.DIRECT) ByteBuffer.allocateDirect(capacity) else ByteBuffer.allocate(capacity))
      }

      override def release(buffer: ByteBuffer): Unit = synchronized {
        if (released.size < poolConfiguration.getMaxPoolSize()) released += buffer
      }
    }
  }

  /**
    * Fills each `@Inject Optional[T]` field of the object with the host's service of type T.
    */
  def inject(target: AnyRef): Unit = {
    val services = Seq(HostSchedulerService, HostMemoryManagementService)
    Iterator.iterate[Class[_]](target.getClass)(_.getSuperclass).takeWhile(_ != null).flatMap(_.getDeclaredFields).foreach(field => {
      // Only @Inject fields typed Optional are filled here, while the runtime also injects @Inject
      // fields typed as the service itself, which stay null with this host.
      if (field.isAnnotationPresent(classOf[Inject]) && field.getType == classOf[Optional[_]]) {
        val serviceType = field.getGenericType.asInstanceOf[ParameterizedType].getActualTypeArguments()(0).asInstanceOf[Class[_]]
        services.find(serviceType.isInstance).foreach(service => {
          field.setAccessible(true)
          field.set(target, Optional.of(service))
        })
      }
    })
  }

  private def typed(value: AnyRef, mediaType: MediaType): TypedValue[AnyRef] = new TypedValue(value, DataType.builder.fromObject(value).mediaType(mediaType).build())

  private def content(value: Any, mediaType: MediaType): String = value match {
    case provider: CursorStreamProvider =>
      val cursor: InputStream = provider.openCursor()
      new String(cursor.readAllBytes(), mediaType.getCharset().orElse(StandardCharsets.UTF_8))
    case other => String.valueOf(other)
  }

  /**
    * args: the expression file, the payload file and the payload's media type.
    */
  def main(args: Array[String]): Unit = {
    val expression = new String(Files.readAllBytes(Paths.get(args(0))), StandardCharsets.UTF_8)
    val payload = Files.readAllBytes(Paths.get(args(1)))

    // The runtime's start: each provider and its service get the host's services, then are registered.
    val registry = mutable.HashMap[Class[_], AnyRef]()
    ServiceLoader.load(classOf[ServiceProvider]).asScala.foreach(provider => {
      inject(provider)
      val definition = provider.getServiceDefinition()
      inject(definition.getService())
      registry.put(definition.getServiceClass(), definition.getService())
    })
    val factory = registry(classOf[DefaultExpressionLanguageFactoryService]).asInstanceOf[DefaultExpressionLanguageFactoryService]
    val allFeatures = new FeatureFlaggingService {
      // Every feature reads as enabled, while the runtime decides each feature from its
      // configuration and the application's version.
      override def isEnabled(feature: MuleRuntimeFeature): Boolean = true
    }
    val language = factory.create(new ExpressionLanguageConfiguration("host-example", StandardCharsets.UTF_8, Optional.of(new MuleVersion("4.4.0")), allFeatures))

    val greet = new ExpressionFunction {
      override def call(parameters: Array[AnyRef], context: BindingContext): AnyRef = s"Hello ${parameters(0)}"

      override def parameters(): java.util.List[FunctionParameter] = java.util.Arrays.asList(new FunctionParameter("name", DataType.fromType(classOf[String])))
    }
    val variables = new java.util.HashMap[String, TypedValue[_]]()
    variables.put("factor", typed(Integer.valueOf(2), MediaType.create("application", "java")))
    val bindings = BindingContext.builder()
      .addBinding("payload", typed(payload, MediaType.parse(args(2))))
      .addBinding("variables", typed(variables, MediaType.create("application", "java")))
      .addBinding("greet", typed(greet, MediaType.create("application", "java")))
      .build()
    try {
      val result = language.evaluate(expression, bindings)
      val mediaType = result.getDataType().getMediaType()
      println(s"result ($mediaType): ${content(result.getValue(), mediaType)}")
    } catch {
      case e: ExpressionExecutionException => println(s"${e.getClass.getName}: ${e.getMessage}")
    }

    val capabilities = registry(classOf[ExpressionLanguageCapabilitiesService]).asInstanceOf[ExpressionLanguageCapabilitiesService]
    println("formats: " + capabilities.getSupportedDataFormats().asScala.toSeq.map(_.getDefaultMimeType()).sorted.mkString(", "))

    val callback = new MessageCallback {
      override def warning(message: String): Unit = System.err.println("warning: " + message)

      override def error(message: String): Unit = System.err.println("error: " + message)
    }
    val event = new MuleEventMetadataTypeBuilder().addVariable("factor", new SimpleType(MetadataFormat.JAVA, "Number")).build()
    ServiceLoader.load(classOf[ExpressionLanguageMetadataTypeResolver]).asScala.foreach(resolver => {
      println(s"output type: ${resolver.getOutputType(event, expression, callback)}")
    })
  }
}
