/*
 * Exposes the runtime's expression modules as modules of the language. For a requested namespace,
 * the loader generates source in which each identifier is a variable calling a native function.
 * When the expression runs, that native (ModuleBindingFunctionValue) finds the bindings of the
 * running evaluation through BindingContextProviderService and converts the runtime's value the
 * same way any binding is converted. Values are therefore resolved by name during each evaluation,
 * not when the module is parsed.
 */
package org.mule.weave.v2.el.module

import org.mule.runtime.api.el.ExpressionModule
import org.mule.weave.v2.el.MuleRuntimeValueContext
import org.mule.weave.v2.el.exceptions.BindingContextNotFoundException
import org.mule.weave.v2.el.exceptions.BindingNotFoundException
import org.mule.weave.v2.el.exceptions.ModuleNotFoundException
import org.mule.weave.v2.el.module.service.BindingContextProviderService
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.StringType
import org.mule.weave.v2.model.values.FunctionNValue
import org.mule.weave.v2.model.values.FunctionParameter
import org.mule.weave.v2.model.values.FunctionValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.native.NativeValueProvider
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ModuleLoader
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.sdk.WeaveResource

import scala.collection.JavaConverters._

/**
  * The modules of the runtime (`app::Utils`) as modules of the language: each of their identifiers is a
  * variable whose value the runtime gives when the expression runs.
  */
class MuleModuleLoader(modules: Seq[ExpressionModule]) extends ModuleLoader {

  override def resource(moduleName: NameIdentifier, parsingContext: ParsingContext): Option[WeaveResource] = {
    modules.find(_.getNamespace() == moduleName.name).map(module => {
      // Only identifiers that are valid names get a variable: for example, `version` in app::U
      // yields var version = binding("app::U", "version"), while an identifier such as my-id is
      // skipped.
      val variables = module.identifiers().asScala.filter(_.matches("[A-Za-z_][A-Za-z0-9_]*"))
        .map(id => s"""var $id = binding("${moduleName.name}", "$id")""")
      // The binding helper heads the source so every variable line can call it; a module with no
      // valid identifiers still loads, holding only that helper.
      val content = ("fun binding(namespace: String, name: String) = native(\"el::ModuleBinding\")" +: variables.toSeq).mkString("\n")
      WeaveResource(s"el:${moduleName.name}", content)
    })
  }
}

object MuleModuleLoader {
  def apply(modules: Seq[ExpressionModule]): MuleModuleLoader = new MuleModuleLoader(modules)
}

/**
  * The natives of the runtime's modules (`el::ModuleBinding`).
  */
class MuleModuleNativeValueProvider extends NativeValueProvider {

  override def name(): String = "el"

  /**
   * Only ModuleBinding is served under the el namespace; any other name gives None.
   */
  override def getNativeFunction(name: String): Option[FunctionValue] = if (name == "ModuleBinding") Some(new ModuleBindingFunctionValue) else None
}

/**
  * The value of an identifier of a runtime module, from the bindings of the evaluation running.
  */
class ModuleBindingFunctionValue extends FunctionNValue(Array(FunctionParameter("namespace", StringType), FunctionParameter("name", StringType))) {

  override def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val namespace = args(0).evaluate.toString
    val name = args(1).evaluate.toString
    // Present only when the evaluation registered it, as WeaveExpressionLanguage.evaluate does;
    // otherwise this throws.
    val bindingContext = ctx.serviceManager.lookupCustomService(classOf[BindingContextProviderService])
      .getOrElse(throw new BindingContextNotFoundException).resolveBindingContext
    val module = bindingContext.modules().asScala.find(_.getNamespace() == namespace).getOrElse(throw new ModuleNotFoundException(namespace, location()))
    // The module is looked up in the running evaluation's bindings, not in the list the loader was
    // built with; an identifier that the module lists but cannot look up fails here, as `missing`
    // does in the test.
    val value = Option(module.lookup(name).orElse(null)).getOrElse(throw new BindingNotFoundException(name, location()))
    MuleRuntimeValueContext.toValue(value, s"$namespace::$name")
  }
}
