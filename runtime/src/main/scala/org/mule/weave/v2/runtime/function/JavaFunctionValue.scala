/*
 * Wraps a JavaFunction as a DataWeave function value. Each call converts the DataWeave arguments
 * to Java objects through JavaWriter, invokes the method, and parses its output with the reader
 * for the method's return media type. For methods flagged idempotent, results are cached in this
 * instance's map, keyed by the converted argument list.
 */
package org.mule.weave.v2.runtime.function

import org.mule.weave.v2.model.DefaultEvaluationContext
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.ServiceManager
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.values.FunctionParameter
import org.mule.weave.v2.model.values.FunctionValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormatManager
import org.mule.weave.v2.module.pojo.writer.JavaWriter
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.parser.location.LocationCapable
import org.mule.weave.v2.runtime.exception.InvalidMimeTypeException

import scala.collection.mutable

class JavaFunctionValue(method: JavaFunction) extends FunctionValue with EmptyLocationCapable {

  /**
   * Holds results only for idempotent methods, so a later call with equal converted arguments
   * skips both the invocation and the reading step.
   */
  val memo: mutable.Map[Seq[AnyRef], Value[_]] = mutable.Map[Seq[AnyRef], Value[_]]()

  override def call(args: Value[_]*)(implicit ctx: EvaluationContext): Value[_] = {
    val classLoader = this.getClass.getClassLoader
    val arguments = args.map(v => this.toJava(classLoader, this, ctx, v).asInstanceOf[AnyRef])
    if (memo.contains(arguments) && method.idempotent) {
      memo(arguments)
    } else {
      val methodInvocationResult = method.invoke(arguments.toArray)
      //get the reader depending on the mime type
      val result = DataFormatManager.byContentType(method.returnMediaType) match {
        case Some(module) =>
          //Read the result
          val reader = module.reader(SourceProvider(methodInvocationResult), ctx)
          reader.read(method.name)
        case None =>
          throw new InvalidMimeTypeException(method.returnMediaType, this.location())
      }
      if (method.idempotent) {
        memo.put(arguments, result)
      }
      result
    }
  }

  def toJava(classLoader: ClassLoader, location: LocationCapable, ctx: EvaluationContext, args: Value[_]): Any = {
    val javaWriter = JavaWriter(classLoader)
    val serviceManager = ctx.serviceManager
    val closeAfter = ctx.closeAfterExecution
    // Each conversion builds a child context that keeps the caller's logging and custom services
    // and its closeAfterExecution flag.
    val childServiceManager = new ServiceManager(serviceManager.loggingService, customService = serviceManager.customService)
    val childExecutionContext = DefaultEvaluationContext(serviceManager = childServiceManager, closeAfterExecution = closeAfter)
    javaWriter.startDocument(location)
    javaWriter.writeValue(args, childExecutionContext)
    javaWriter.endDocument(location)
    javaWriter.result
  }

  override lazy val parameters: Seq[FunctionParameter] = {
    method.params.toSeq.map(param => FunctionParameter(param))
  }

}
