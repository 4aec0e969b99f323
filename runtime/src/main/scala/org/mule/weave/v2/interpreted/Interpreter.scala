/*
 * Evaluates a parsed script by walking its AST and computing each node's Value directly.
 * Interpreter.eval is the single entry point: it reports the node to InterpreterRuntime.executed,
 * then doEval picks the case by the node's shape (literals, selectors, operators, calls, pattern
 * matches). Names are looked up through the Frame of the current ExecutionContext. Documents, do
 * blocks, pattern branches and InterpretedFunctionValue.doCall each swap in a child frame while
 * their body runs. InterpreterRuntime keeps one frame per imported module, filled once by
 * bindDirectives, and the core module's frame is the last fallback for names and types. Type
 * expressions become runtime Types through toType; UnionType handles unions and LazyType handles
 * `type` directives resolved on first use.
 */
package org.mule.weave.v2.interpreted

import org.mule.weave.v2.grammar._
import org.mule.weave.v2.interpreted.node.AstValueNode
import org.mule.weave.v2.interpreted.node.structure.header.directives.LazyValue
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.NameSeq
import org.mule.weave.v2.model.structure.NameValuePair
import org.mule.weave.v2.model.structure.Namespace
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.structure.schema.Schema
import org.mule.weave.v2.model.structure.schema.SchemaProperty
import org.mule.weave.v2.model.types._
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.model.values.math.Number
import org.mule.weave.v2.model.values.wrappers.DelegateValue
import org.mule.weave.v2.model.capabilities.AttributesCapable
import org.mule.weave.v2.module.core.operator.math.AnyAdditionArrayOperator
import org.mule.weave.v2.module.core.operator.selectors.ObjectKeyFilterOperator
import org.mule.weave.v2.module.native.NativeValueProvider
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.conditional.IfNode
import org.mule.weave.v2.parser.ast.functions.DoBlockNode
import org.mule.weave.v2.parser.ast.functions.FunctionCallNode
import org.mule.weave.v2.parser.ast.functions.FunctionCallParametersNode
import org.mule.weave.v2.parser.ast.functions.FunctionNode
import org.mule.weave.v2.parser.ast.header.directives._
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.operators._
import org.mule.weave.v2.parser.ast.patterns._
import org.mule.weave.v2.parser.ast.selectors._
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.parser.ast.types._
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.ast.variables.VariableReferenceNode
import org.mule.weave.v2.parser.exception.LocatableException
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.UnknownLocation
import org.mule.weave.v2.parser.phase.ParsingContext

import scala.collection.mutable
import scala.util.matching.Regex

/**
  * What one run of a script shares: the modules it imported, each run once (its directives bound in a
  * frame of its own).
  */
class InterpreterRuntime(parsingContext: ParsingContext, moduleCompiler: Option[RuntimeModuleNodeCompiler] = None) {

  /**
   * Keyed by the full module name as written after `import`; once resolved, a module keeps its
   * frame for the life of this runtime, so its directives are bound only once.
   */
  private val moduleFrames = mutable.HashMap[String, Frame]()

  /**
   * The whole lookup, parse and bind runs under this runtime's lock, so a second thread asking for
   * the same module waits and then gets the cached frame. The JVM lock is reentrant, so nested
   * loads from the same thread do not block.
   */
  def moduleFrame(name: String)(implicit ctx: EvaluationContext): Frame = synchronized {
    moduleFrames.get(name) match {
      case Some(frame) => frame
      case None =>
        // When a module compiler is configured, its answer is final even if empty, and the parser
        // is consulted only when there is no compiler. A parse that produced no result counts as
        // not found.
        val parsed = moduleCompiler.map(_.compile(NameIdentifier(name), parsingContext))
          .getOrElse(parsingContext.moduleParserManager.parseModule(NameIdentifier(name), parsingContext).filter(_.hasResult()).map(_.getResult().astNode))
        // Thrown with UnknownLocation; eval's handler replaces that with the location of the node
        // whose evaluation needed the module.
        val module = parsed.getOrElse(throw WeaveRuntimeException(s"Unable to resolve module: `$name`.", UnknownLocation))
        // Core's own frame has no parent to fall back to.
        val frame = new Frame(None, this)
        // Cached before its directives are bound, so a module reached again while binding (for
        // example through an import cycle) gets this partly filled frame instead of being parsed
        // and bound a second time.
        moduleFrames.put(name, frame)
        // Runs with the module frame as the current frame but the caller's EvaluationContext for
        // services. Only imports and native lookups do work here, because variables and types are
        // bound lazily.
        Interpreter.bindDirectives(module.elements, frame, ExecutionContext(frame, ctx))
        frame
    }
  }

  // The listener a host registers as a custom service (the test runner's coverage), looked up once a run.
  private var listener: Option[NodeExecutionListener] = _

  /**
   * `listener` starts as null (the `_` default), which means "not looked up yet". The first call
   * replaces it with Some or None, so the service lookup happens once, using the context of that
   * first call, and later calls only run the foreach.
   */
  def executed(node: AstNode)(implicit ctx: EvaluationContext): Unit = {
    if (listener == null) listener = ctx.serviceManager.lookupCustomService(classOf[NodeExecutionListener])
    listener.foreach(_.onExecution(node))
  }

  /**
   * Loaded through moduleFrame on first use, so the core module is parsed the first time a name
   * misses every frame, not when the runtime is built.
   */
  private def coreFrame(implicit ctx: EvaluationContext): Frame = moduleFrame(NameIdentifier.CORE_MODULE.name)

  /**
    * A name no frame binds: one of `dw::Core`'s.
    */
  def coreValue(name: String)(implicit ctx: EvaluationContext): Option[Value[_]] = coreFrame.values.get(name)

  /**
   * Like coreValue but for types; toType consults it after the built-in table and the frame chain.
   */
  def coreType(name: String)(implicit ctx: EvaluationContext): Option[Type] = coreFrame.types.get(name)
}

/**
  * Told of each node the interpreter runs, when registered as a custom service of the ServiceManager.
  */
trait NodeExecutionListener {
  /**
   * Called by Interpreter.eval before each node is evaluated, nested nodes included, and also for
   * nodes whose evaluation then fails.
   */
  def onExecution(node: AstNode): Unit
}

/**
  * A lambda or `fun`, closed over the frame it was declared in: each call binds the arguments in a
  * child of that frame.
  */
class InterpretedFunctionValue(function: FunctionNode, closure: Frame, override val name: Option[String]) extends BaseFunctionValue {

  // Errors about this function value point at its declaration rather than at the call site.
  updateLocation(function.location())

  /**
   * Lazy, so parameter types and defaults are resolved at first call, not when the function value
   * is created. By then a header's later `type` directives are already bound in the closure frame.
   */
  override lazy val parameters: Array[FunctionParameter] = function.params.paramList.map(p => {
    // Types are resolved in the declaring frame; an unknown name leaves the parameter untyped.
    val wtype = p.wtype.map(t => Interpreter.toType(t)(ExecutionContext(closure, null))).getOrElse(AnyType)
    // The default is an expression that is evaluated again each time its value is asked for. It
    // runs in the closure frame but with the caller's services.
    val default = p.defaultValue.map(d => new ValueProvider {
      override def value(implicit ctx: EvaluationContext): Value[_] = Interpreter.eval(d)(ExecutionContext(closure, ctx))
    })
    // A parameter with a default has a defined value provider, which is what minParams counts as
    // optional.
    FunctionParameter(p.variable.name, wtype, default)
  }).toArray

  override lazy val parameterTypes: Array[Type] = parameters.map(_.wtype)

  /**
   * For example, `(a, b = 1) -> …` gives minParams 1 and maxParams 2.
   */
  override def minParams: Int = parameters.count(_.value.isEmpty)

  override def maxParams: Int = parameters.length

  override def doCall(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    // Each call gets a fresh child of the closure frame, so concurrent or recursive calls never
    // see each other's arguments. A named `fun` can call itself because bindDirectives put its
    // name in the frame it closed over.
    val frame = closure.child()
    // Arguments bind by position. A missing or null argument binds NullValue, and arguments beyond
    // the parameter count are dropped: three parameters with two arguments leave the third as
    // NullValue.
    parameters.indices.foreach(i => frame.values.put(parameters(i).name, if (i < args.length && args(i) != null) args(i) else NullValue))
    val ex = ExecutionContext(frame, ctx)
    val result = Interpreter.eval(function.body)(ex)
    // A declared return type coerces the result; the type is resolved in the call frame, and a
    // coercion failure is located at the body.
    function.returnType.map(t => Interpreter.coerce(result, t, function.body)(ex)).getOrElse(result)
  }
}

/**
 * Holds no mutable state of its own; every method reads frames and the runtime through the
 * implicit context, so one object serves every run.
 */
object Interpreter {

  /**
   * Errors raised here already carry a location, so eval's handler rethrows them unchanged and the
   * innermost failing node is the one reported.
   */
  def error(message: String, node: AstNode): Nothing = throw WeaveRuntimeException(message, node.location())

  /**
    * Forces lazy values, so that natives can match on what they were given.
    */
  def unwrap(value: Value[_])(implicit ctx: EvaluationContext): Value[_] = value match {
    // Recursive, so a delegate wrapping another delegate collapses to the innermost value. This
    // also drops the key kept by AttributeDelegateValue, which is why the attribute selectors look
    // at values before unwrapping them.
    case d: DelegateValue => unwrap(d.value)
    case v => v
  }

  /**
   * A Java null counts the same as NullValue; the test compares base types by identity.
   */
  private def isNull(value: Value[_])(implicit ctx: EvaluationContext): Boolean = value == null || (value.valueType.baseType eq NullType)

  /**
   * Compares by identity, without coercion: a String holding "12" is not NumberType here.
   */
  private def is(value: Value[_], t: Type)(implicit ctx: EvaluationContext): Boolean = value.valueType.baseType eq t

  /**
   * Follows BooleanType's coercion rules, so a value that cannot be coerced throws rather than
   * counting as false.
   */
  def bool(value: Value[_])(implicit ctx: EvaluationContext): Boolean = BooleanType.coerce(value).evaluate

  def string(value: Value[_])(implicit ctx: EvaluationContext): String = StringType.coerce(value).evaluate.toString

  /**
   * Unwraps first, so a lazily bound variable that holds a function can be called.
   */
  def function(value: Value[_], node: AstNode)(implicit ctx: EvaluationContext): FunctionValue = unwrap(value) match {
    case f: FunctionValue => f
    case other => error(s"Expecting a Function but got ${other.valueType.name}", node)
  }

  /**
    * Calls with as many arguments as the function takes (a lambda `(x) -> …` given to map gets no index).
    */
  def callWith(f: FunctionValue, args: Value[_]*)(implicit ctx: EvaluationContext): Value[_] = {
    // Filters pass (element, index), but a one-parameter lambda has maxParams 1 and so receives
    // only the element. If fewer values are given than the count, take simply passes them all.
    f.call(args.take(scala.math.max(f.maxParams, f.minParams)).toArray)
  }

  /**
    * Binds the directives of a header or module in the frame: variables lazily, in order, so that
    * each sees the ones before it and the functions declared anywhere in the header.
    */
  def bindDirectives(directives: Seq[DirectiveNode], frame: Frame, ex: ExecutionContext): Unit = {
    // Implicit so that the nested moduleFrame loads below receive this context.
    implicit val ctx: ExecutionContext = ex
    directives.foreach {
      case i: ImportDirective =>
        val module = i.importedModule.name
        if (i.subElements.isEmpty) {
          // A plain `import a::b` only records the alias and does not load the module. The alias
          // defaults to the last name element, so `import x::y::Z` is reached as `Z::name`.
          frame.modules.put(i.alias.map(_.name).getOrElse(i.importedModule.nameElements().last), module)
        } else {
          // Importing named elements or `*` loads the module right away, because its bindings are
          // copied now.
          val moduleFrame = ctx.runtime.moduleFrame(module)
          i.subElements.foreach(element => {
            if (element.elementName.name == "*") {
              // Copies the module's bindings as they stand at this moment, not the values behind
              // them, so a lazy variable is shared with the module and evaluated at most once.
              frame.values ++= moduleFrame.values
              frame.types ++= moduleFrame.types
              frame.namespaces ++= moduleFrame.namespaces
            } else {
              val name = element.elementName.name
              val local = element.localName.name
              // A name may exist in any of the three maps; each one found is copied under the
              // local name (the `as` alias, if any), and a name found nowhere is skipped silently.
              moduleFrame.values.get(name).foreach(frame.values.put(local, _))
              moduleFrame.types.get(name).foreach(frame.types.put(local, _))
              moduleFrame.namespaces.get(name).foreach(frame.namespaces.put(local, _))
            }
          })
        }
      case v: VarDirective =>
        // `var x: T = e` is rewritten as `e as T`, keeping the directive's location, so the
        // coercion happens when the value is first read.
        val literal = v.wtype.map(t => BinaryOpNode(AsOpId, v.value, t)._location(v.location())).getOrElse(v.value)
        // Not evaluated here: the LazyValue runs the expression in this frame when it is first
        // read.
        frame.values.put(v.variable.name, new LazyValue(frame, AstValueNode(literal), false))
      case f: FunctionDirectiveNode =>
        // Bound eagerly, but the body only runs on call, which is why a variable can call a
        // function declared further down the header.
        frame.values.put(f.variable.name, functionOf(f, frame))
      case t: TypeDirective =>
        // Resolved when first used, so a type may name one declared after it.
        frame.types.put(t.variable.name, new ExtendedType(t.variable.name, new LazyType(t.typeExpression, frame), None))
      case n: NamespaceDirective =>
        // Prefixes resolve through Frame.namespace, so a child scope can shadow a prefix declared
        // in an outer one.
        frame.namespaces.put(n.prefix.name, NamespaceValue(Namespace(n.prefix.name, n.uri.value), n))
      case _ =>
    }
  }

  private def functionOf(f: FunctionDirectiveNode, frame: Frame): FunctionValue = f.literal.body match {
    // Matches only a body that is exactly `native("name")` with one string literal; any other
    // body, even a `native` call with a computed argument, becomes an interpreted function.
    case FunctionCallNode(VariableReferenceNode(NameIdentifier("native", None), _), FunctionCallParametersNode(Seq(StringNode(name, _)))) =>
      // An unknown native name fails when the header is bound, located at the directive, rather
      // than at the first call.
      NativeValueProvider.lookup(name).getOrElse(error(s"Unable to find native function `$name`.", f))
    case _ => new InterpretedFunctionValue(f.literal, frame, Some(f.variable.name))
  }

  // ---------------------------------------------------------------- types

  private val builtInTypes: Map[String, Type] = Seq[Type](AnyType, NothingType, NullType, StringType, NumberType, BooleanType,
    ObjectType, ArrayType, KeyType, AttributesType, DateTimeType, LocalDateTimeType, LocalDateType, TimeType, LocalTimeType,
    TimeZoneType, PeriodType, RegexType, RangeType, UriType, BinaryType, FunctionType, TypeType, NamespaceType).map(t => t.name -> t).toMap ++
    Map("Date" -> LocalDateType, "Key" -> KeyType, "Name" -> NameType, "SimpleType" -> AnyType, "Iterator" -> ArrayType)

  /**
    * A type expression as a runtime type. Object, function and literal type expressions stand for their base type.
    */
  def toType(node: WeaveTypeNode)(implicit ctx: ExecutionContext): Type = node match {
    // Local names try the built-in table first, so a header type with a built-in's name is never
    // reached by a local reference; then the frame chain, then the core module.
    case TypeReferenceNode(variable, _, schema) =>
      val base = if (variable.isLocalReference()) {
        builtInTypes.get(variable.name).orElse(ctx.frame.wtype(variable.name)).orElse(ctx.runtime.coreType(variable.name))
      } else {
        // For a qualified `a::T`, the parent name is first looked up as an import alias and
        // otherwise taken as the module's full name. That module is then loaded and only its own
        // types are searched.
        val parent = variable.parent().get.name
        val module = ctx.frame.module(parent).getOrElse(parent)
        ctx.runtime.moduleFrame(module).types.get(variable.nameElements().last)
      }
      val t = base.getOrElse(error(s"Unable to resolve type `${variable}`.", node))
      // A schema such as `String {format: "x"}` evaluates its object, and each field becomes a
      // schema property named by the key's local name.
      schema.map(s => t.withSchema(Some(Schema(objectOf(s).evaluate.toSeq().map(kv => SchemaProperty(StringValue(kv._1.evaluate.name), kv._2)))))).getOrElse(t)
    case _: ObjectTypeNode => ObjectType
    case _: FunctionTypeNode => FunctionType
    // The literal is evaluated and only its type kept: `"a"` as a type yields String.
    case LiteralTypeNode(value) => eval(value).valueType
    case UnionTypeNode(of) => new UnionType(of.map(toType))
    // An intersection `A & B` is treated as its first member A.
    case IntersectionTypeNode(of) => toType(of.head)
    case _ => AnyType
  }

  def coerce(value: Value[_], typeNode: WeaveTypeNode, node: AstNode)(implicit ctx: ExecutionContext): Value[_] = {
    // Unwraps before coercing so a lazy variable is forced first; failures are located at `node`.
    toType(typeNode).coerce(unwrap(value), node)
  }

  /**
    * `value is T`: for a union, any of its members; for a user type, its base type.
    */
  def isOfType(value: Value[_], t: Type)(implicit ctx: EvaluationContext): Boolean = t match {
    // For example, `1 is String | Number` is true through the second member; a `type` directive's
    // ExtendedType is checked against the base type it resolves to.
    case u: UnionType => u.of.exists(isOfType(value, _))
    case e: ExtendedType => isOfType(value, e.baseType)
    case AnyType => true
    case other => unwrap(value).valueType.baseType.isInstanceOf(other.baseType)
  }

  // ---------------------------------------------------------------- evaluation

  def eval(node: AstNode)(implicit ctx: ExecutionContext): Value[_] = {
    // Reported before evaluation starts, so the listener also hears of nodes that go on to fail.
    ctx.runtime.executed(node)
    try {
      doEval(node)
    } catch {
      // A failure without a place of its own is reported where the node is.
      case e: LocatableException if e.location == null || e.location == UnknownLocation => throw WeaveRuntimeException(e.message, node.location())
      case e: LocatableException => throw e
      // StackOverflowError is an Error, not a RuntimeException, so it needs a case of its own.
      // Deep recursion in a script ends as an ordinary located runtime error.
      case e: StackOverflowError => throw WeaveRuntimeException("Stack overflow", node.location())
      // Any other runtime exception (a failed cast or match, for instance) becomes a
      // WeaveRuntimeException at this node. A null message becomes the text "null" through
      // String.valueOf.
      case e: RuntimeException => throw WeaveRuntimeException(String.valueOf(e.getMessage), node.location())
    }
  }

  private def doEval(node: AstNode)(implicit ctx: ExecutionContext): Value[_] = node match {
    case d: DocumentNode =>
      // The header's directives bind into a fresh child frame, the root runs in it, and runInFrame
      // restores the caller's frame even if evaluation throws.
      val frame = ctx.frame.child()
      bindDirectives(d.header.directives, frame, ctx)
      ctx.runInFrame(frame, () => eval(d.root))
    case d: DoBlockNode =>
      val frame = ctx.frame.child()
      bindDirectives(d.header.directives, frame, ctx)
      ctx.runInFrame(frame, () => eval(d.body))
    case s: StringNode => StringValue(s.value, s)
    // Each part is forced and coerced to text, then joined: parts "a" and 1 give "a1".
    case StringInterpolationNode(elements) => StringValue(elements.map(e => string(unwrap(eval(e)))).mkString, node)
    case n: NumberNode => NumberValue(Number(n.value), n)
    case b: BooleanNode => BooleanValue(b.value.toBoolean, b)
    case _: NullNode => NullValue(node)
    // The pattern is compiled anew each time the node is evaluated.
    case r: RegexNode => RegexValue(new Regex(r.regex), r)
    case t: TemporalLiteralNode =>
      val target = t match {
        case _: LocalDateNode => LocalDateType
        case _: DateTimeNode => DateTimeType
        case _: LocalDateTimeNode => LocalDateTimeType
        case _: TimeNode => TimeType
        case _: LocalTimeNode => LocalTimeType
        case _: TimeZoneNode => TimeZoneType
        case _: PeriodNode => PeriodType
      }
      // The literal's text is parsed by coercing it from a string to the matching temporal type,
      // so a malformed literal fails here with its location.
      target.coerce(StringValue(t.value, t), t)
    case u: UriNode => StringValue(u.value, u)
    // Elements are evaluated eagerly and in order, and unwrapped, so the array never holds lazy
    // values.
    case ArrayNode(elements) => ArrayValue(elements.map(e => unwrap(eval(e))).toVector, node)
    case o: ObjectNode => objectOf(o)
    // Both bounds are coerced to numbers and truncated to Int.
    case RangeNode(start, end) => RangeValue(DWRange(NumberType.coerce(eval(start)).evaluate.toInt, NumberType.coerce(eval(end)).evaluate.toInt), node)
    // Unwrapped on read, so a lazy `var` is evaluated the first time any expression references it.
    case VariableReferenceNode(variable, _) => unwrap(reference(variable, node))
    // Closes over the frame current at the point the lambda is evaluated, not where it is later
    // called.
    case f: FunctionNode => new InterpretedFunctionValue(f, ctx.frame, None)
    case FunctionCallNode(fn, FunctionCallParametersNode(args)) =>
      val f = function(eval(fn), fn)
      // Arguments are evaluated eagerly, left to right. Too many arguments fail here, before the
      // call, while too few are left to the function's own call.
      val values = args.map(a => unwrap(eval(a))).toArray
      if (values.length > f.maxParams) error(s"Too many arguments for `${f.label}`: expected ${f.maxParams} but got ${values.length}", node)
      f.call(values)
    // Only the chosen branch is evaluated.
    case IfNode(condition, ifExpr, elseExpr) => if (bool(eval(condition))) eval(ifExpr) else eval(elseExpr)
    case PatternMatcherNode(lhs, PatternExpressionsNode(patterns)) => matchPatterns(unwrap(eval(lhs)), patterns, node)
    // No extra handling is needed, because selectKey already yields NullValue for a missing key.
    case NullSafeNode(selector) => eval(selector)
    case NullUnSafeNode(selector) =>
      val result = eval(selector)
      // `!` turns a null result into an error at the selector.
      if (isNull(result)) error("The selection gave null", node) else result
    case ExistenceSelectorNode(selectable) =>
      // Any located failure inside the selection counts as absent, so `x.a.b?` is false instead of
      // an error.
      val result = try eval(selectable) catch {
        case _: LocatableException => NullValue
      }
      BooleanValue(!isNull(result), node)
    case UnaryOpNode(op, rhs) => unary(op, rhs, node)
    case BinaryOpNode(op, lhs, rhs) => binary(op, lhs, rhs, node)
    case TernaryOpNode(ReplaceOpId, text, regex, replacement) =>
      // The core `replace` is called in curried form: with text and regex it returns a function,
      // which is then called with the replacement.
      val replace = ctx.runtime.coreValue("replace").map(f => function(f, node)).get
      val partial = replace.call(unwrap(eval(text)), unwrap(eval(regex)))
      function(partial, node).call(unwrap(eval(replacement)))
    case _ => error(s"Unable to run `${node.productPrefix}`", node)
  }

  private def reference(variable: NameIdentifier, node: AstNode)(implicit ctx: ExecutionContext): Value[_] = {
    val found = if (variable.isLocalReference()) {
      // Local names search the frame chain up to the root, then the core module. A qualified name
      // goes through the import alias or full module name, as in toType.
      ctx.frame.value(variable.name).orElse(ctx.runtime.coreValue(variable.name))
    } else {
      val parent = variable.parent().get.name
      val module = ctx.frame.module(parent).getOrElse(parent)
      ctx.runtime.moduleFrame(module).values.get(variable.nameElements().last)
    }
    found.getOrElse(error(s"Unable to resolve reference: `${variable}`.", node))
  }

  private def qualifiedName(name: AstNode, ns: Option[NamespaceNode])(implicit ctx: ExecutionContext): QualifiedName = {
    // A prefix must be declared in scope; its NamespaceValue evaluates to the Namespace stored in
    // the name.
    val namespace = ns.map(n => ctx.frame.namespace(n.prefix.name).getOrElse(error(s"Unable to resolve namespace prefix `${n.prefix.name}`.", n)).evaluate.asInstanceOf[Namespace])
    // The name part may be any expression and is coerced to text.
    QualifiedName(string(unwrap(eval(name))), namespace)
  }

  def objectOf(o: ObjectNode)(implicit ctx: ExecutionContext): ObjectValue = {
    // flatMap because an element may add no fields (a false condition), one, or many (a spread
    // object or array).
    ObjectValue(o.elements.flatMap(fields).toVector, o)
  }

  private def attributesOf(attr: Option[AttributesNode])(implicit ctx: ExecutionContext): Option[Value[NameSeq]] = attr.map(a => {
    def pairs(n: AstNode): Seq[NameValuePair] = n match {
      // Attribute values are forced when the key is built.
      case NameValuePairNode(key, value) => Seq(NameValuePair(NameValue(qualifiedName(key.keyName, key.ns), key), unwrap(eval(value))))
      case ConditionalNode(value, condition) => if (bool(eval(condition))) pairs(value) else Seq()
      // A spread `@((obj))` turns each field of the object into an attribute with the same name.
      case other => ObjectType.coerce(eval(other)).evaluate.toSeq().map(kv => NameValuePair(NameValue(kv._1.evaluate), kv._2))
    }
    AttributesValue(NameSeq(a.attrs.flatMap(pairs)), a)
  })

  private def fields(element: AstNode)(implicit ctx: ExecutionContext): Seq[KeyValuePair] = element match {
    case KeyValuePairNode(key, value) =>
      val keyValue = key match {
        case KeyNode(name, ns, attr) => KeyValue(qualifiedName(name, ns), attributesOf(attr), key)
        case DynamicKeyNode(name, attr) =>
          val k = unwrap(eval(name))
          // A key (`{(key): …}` with a selected key) keeps its attributes unless the field writes its own.
          val attributes = attributesOf(attr).orElse(k match { case keyValue: KeyValue => keyValue.attributes; case _ => None })
          // A key value keeps its namespace; anything else becomes a plain name from its text, so
          // `{("a" ++ "b"): 1}` has key `ab`.
          KeyValue(if (is(k, KeyType)) k.evaluate.asInstanceOf[QualifiedName] else QualifiedName(string(k), None), attributes, key)
      }
      // The key is built before the value is evaluated.
      Seq(KeyValuePair(keyValue, unwrap(eval(value))))
    case ConditionalNode(value, condition) => if (bool(eval(condition))) fields(value) else Seq()
    case other =>
      // `{(expr)}`: the fields of an object, of each object of an array, or of a key-value pair.
      val v = unwrap(eval(other))
      // For an array, each element is coerced to an object and their fields are concatenated:
      // `{([{a:1},{b:2}])}` gives `{a:1, b:2}`.
      if (is(v, ArrayType)) v.evaluate.asInstanceOf[ArraySeq].toSeq().flatMap(e => ObjectType.coerce(unwrap(e), other).evaluate.toSeq())
      else if (is(v, KeyValuePairType)) Seq(v.evaluate.asInstanceOf[KeyValuePair])
      else ObjectType.coerce(v, other).evaluate.toSeq()
  }

  /**
   * Patterns are tried in order. Each gets a fresh child frame binding its name to the value, so a
   * condition or onMatch can use it; the first match wins.
   */
  private def matchPatterns(value: Value[_], patterns: Seq[PatternExpressionNode], node: AstNode)(implicit ctx: ExecutionContext): Value[_] = {
    val iterator = patterns.iterator
    while (iterator.hasNext) {
      val pattern = iterator.next()
      val frame = ctx.frame.child()
      frame.values.put(pattern.name.name, value)
      val matched: Option[Value[_]] = ctx.runInFrame(frame, () => pattern match {
        // Equality goes through Value.equals after forcing the literal.
        case LiteralPatternNode(literal, _, _) => if (value.equals(unwrap(eval(literal)))) Some(value) else None
        case ExpressionPatternNode(condition, _, _) => if (bool(eval(condition))) Some(value) else None
        case TypePatternNode(wtype, _, _) => if (isOfType(value, toType(wtype))) Some(value) else None
        case RegexPatternNode(regex, _, _) =>
          if (!is(value, StringType)) None else {
            val re = RegexType.coerce(eval(regex)).evaluate
            re.pattern.matcher(value.evaluate.toString) match {
              // Group 0 is the whole match and an unmatched optional group becomes "": `/(a)(b)?/`
              // on "a" gives ["a", "a", ""].
              case m if m.matches() => Some(ArrayValue((0 to m.groupCount()).map(i => StringValue(Option(m.group(i)).getOrElse("")))))
              case _ => None
            }
          }
        case _: DefaultPatternNode => Some(value)
      })
      if (matched.isDefined) {
        // For a regex, the name now holds the groups array in place of the string; other patterns
        // rebind the same value.
        frame.values.put(pattern.name.name, matched.get)
        return ctx.runInFrame(frame, () => eval(pattern.onMatch))
      }
    }
    // Reached only when no pattern matches, which a default pattern prevents.
    error(s"Unable to match `${value}` with any of the patterns", node)
  }

  // ---------------------------------------------------------------- operators

  private def unary(op: UnaryOpIdentifier, rhs: AstNode, node: AstNode)(implicit ctx: ExecutionContext): Value[_] = op match {
    // `not` and `!` both coerce their operand to Boolean before negating it.
    case NotOpId | BangOpId => BooleanValue(!bool(eval(rhs)), node)
    case MinusOpId => NumberValue(-NumberType.coerce(eval(rhs)).evaluate, node)
    // The type of the forced value, so a lazy variable reports its content's type.
    case TypeOfOpId => TypeValue(unwrap(eval(rhs)).valueType, node)
    case DescendantsSelectorOpId => ArrayValue(descendants(unwrap(eval(rhs))), node)
    // The value's own attributes come first (including a key kept by `keyed`); otherwise the
    // selection is re-read. The result is an object mapping each attribute name to its value, or
    // null when there are none.
    case AllAttributesSelectorOpId => attributesOfValue(eval(rhs)).orElse(attributesOfSelection(rhs)).map(a => ObjectValue(a.evaluate.toIterator().map(p => KeyValuePair(KeyValue(p._1.evaluate), p._2)).toVector, node)).getOrElse(NullValue)
    case _ => error(s"Unsupported operator `${op.name}`", node)
  }

  /**
    * `..`: the object and every object inside it, at any depth, for the selector after it.
    */
  private def descendants(value: Value[_])(implicit ctx: ExecutionContext): Seq[Value[_]] = {
    // The object itself comes first, then its descendants depth-first in field order: `{a:{b:1}}`
    // gives [{a:{b:1}}, {b:1}]. Arrays are walked but not listed themselves.
    val u = unwrap(value)
    if (is(u, ObjectType)) u +: u.evaluate.asInstanceOf[ObjectSeq].toSeq().flatMap(kv => descendants(kv._2))
    else if (is(u, ArrayType)) u.evaluate.asInstanceOf[ArraySeq].toSeq().flatMap(descendants)
    else Seq()
  }

  /**
    * The attributes of the key a value was selected with: `x.a.@b` reads the key of `a` in `x`.
    */
  private def attributesOfSelection(selection: AstNode)(implicit ctx: ExecutionContext): Option[Value[NameSeq]] = selection match {
    case NullSafeNode(s) => attributesOfSelection(s)
    // Handles only `lhs.name`, optionally null-safe; lhs is evaluated a second time to reach the
    // key.
    case BinaryOpNode(ValueSelectorOpId, lhs, NameNode(name, ns)) =>
      val obj = unwrap(eval(lhs))
      if (!is(obj, ObjectType)) None else {
        obj.evaluate.asInstanceOf[ObjectSeq].keyValueOf(KeyValue(qualifiedName(name, ns))).flatMap(kv => unwrap(kv._1) match {
          case k: KeyValue => k.attributes
          case _ => None
        })
      }
    case _ => None
  }

  /**
    * A selected value keeps its key when the key has attributes, so that `.@` finds them.
    */
  private def keyed(kv: KeyValuePair)(implicit ctx: ExecutionContext): Value[_] = kv._1 match {
    // The wrapper carries the key's attributes along with the value, so a later `.@` can read
    // them.
    case k: KeyValue if k.attributes.isDefined => AttributeDelegateValue(unwrap(kv._2), k)
    case _ => unwrap(kv._2)
  }

  private def attributesOfValue(value: Value[_])(implicit ctx: ExecutionContext): Option[Value[NameSeq]] = value match {
    case a: AttributesCapable => a.attributes
    case d: DelegateValue => attributesOfValue(d.value)
    case _ => None
  }

  private def selectKey(value: Value[_], name: QualifiedName, all: Boolean)(implicit ctx: ExecutionContext): Value[_] = {
    if (is(value, ObjectType)) {
      val seq = value.evaluate.asInstanceOf[ObjectSeq]
      // One key gives its first match, `.*` gives every match as an array, and a missing key gives
      // null.
      if (all) seq.allKeyValuesOf(KeyValue(name)).map(s => ArrayValue(s.toSeq().map(keyed))).getOrElse(NullValue)
      else Option(seq.selectKeyValue(KeyValue(name))).map(keyed).getOrElse(NullValue)
    } else if (is(value, ArrayType)) {
      // `.a` on an array selects in each element that has it.
      val selected = value.evaluate.asInstanceOf[ArraySeq].toSeq().map(unwrap).filter(e => is(e, ObjectType) || is(e, ArrayType)).map(selectKey(_, name, all)).filterNot(isNull)
      ArrayValue(if (all) selected.flatMap(s => s.evaluate.asInstanceOf[ArraySeq].toSeq()) else selected.flatMap(s => if (is(s, ArrayType) && !all) s.evaluate.asInstanceOf[ArraySeq].toSeq() else Seq(s)))
    } else if (isNull(value)) NullValue
    else throw WeaveRuntimeException(s"Cannot select `${name.name}` from a ${value.valueType.name}", UnknownLocation)
  }

  private def index(value: Value[_], i: Int, node: AstNode)(implicit ctx: ExecutionContext): Value[_] = {
    if (is(value, ArrayType)) {
      val seq = value.evaluate.asInstanceOf[ArraySeq]
      // A negative index counts from the end: [1,2,3][-1] reads index 2 and gives 3, and an index
      // out of range gives null.
      seq(if (i < 0) seq.size() + i else i).map(unwrap).getOrElse(NullValue)
    } else if (is(value, StringType)) {
      val s = value.evaluate.toString
      val at = if (i < 0) s.length + i else i
      // Selects one character; "abc"[-1] gives "c".
      if (at >= 0 && at < s.length) StringValue(s.substring(at, at + 1), node) else NullValue
    } else if (is(value, ObjectType)) {
      val seq = value.evaluate.asInstanceOf[ObjectSeq]
      // Indexing an object gives the value of its i-th field.
      Option(seq(if (i < 0) seq.size() + i else i)).map(kv => unwrap(kv._2)).getOrElse(NullValue)
    } else if (isNull(value)) NullValue
    else error(s"Cannot index a ${value.valueType.name}", node)
  }

  private def range(value: Value[_], r: DWRange, node: AstNode)(implicit ctx: ExecutionContext): Value[_] = {
    // Negative bounds count from the end, and indices outside the value are dropped: "hello"[1 to
    // -2] becomes 1 to 3 and gives "ell".
    def bounds(size: Int): Seq[Int] = DWRange(if (r.start < 0) size + r.start else r.start, if (r.end < 0) size + r.end else r.end).toSeq
    if (is(value, ArrayType)) {
      val seq = value.evaluate.asInstanceOf[ArraySeq].toSeq()
      ArrayValue(bounds(seq.size).filter(i => i >= 0 && i < seq.size).map(seq(_)), node)
    } else if (is(value, StringType)) {
      val s = value.evaluate.toString
      StringValue(bounds(s.length).filter(i => i >= 0 && i < s.length).map(s.charAt).mkString, node)
    } else if (isNull(value)) NullValue
    else error(s"Cannot select a range of a ${value.valueType.name}", node)
  }

  private def binary(op: BinaryOpIdentifier, lhs: AstNode, rhs: AstNode, node: AstNode)(implicit ctx: ExecutionContext): Value[_] = op match {
    // Scala's && and || short-circuit, so the right side is not evaluated when the left decides.
    case AndOpId => BooleanValue(bool(eval(lhs)) && bool(eval(rhs)), node)
    case OrOpId => BooleanValue(bool(eval(lhs)) || bool(eval(rhs)), node)
    case DefaultOpId =>
      // A failed selection on the left also takes the default.
      val left = try unwrap(eval(lhs)) catch {
        // A failed selection on the left also takes the default, so `x.a.b default 0` gives 0 even
        // where `x.a` is a number.
        case _: LocatableException => NullValue
      }
      if (isNull(left)) eval(rhs) else left
    // The parser puts a type node on the right of `as` and `is`.
    case AsOpId => coerce(eval(lhs), rhs.asInstanceOf[WeaveTypeNode], node)
    case IsOpId => BooleanValue(isOfType(eval(lhs), toType(rhs.asInstanceOf[WeaveTypeNode])), node)
    case ValueSelectorOpId | MultiValueSelectorOpId =>
      // The right side must be a NameNode; otherwise the failed match becomes a runtime error at
      // this node through eval.
      val NameNode(name, ns) = rhs
      selectKey(unwrap(eval(lhs)), qualifiedName(name, ns), op == MultiValueSelectorOpId)
    case KeyValueSelectorOpId =>
      // The tree's key filter operators, one for objects (by string or name) and one for arrays of objects.
      val NameNode(name, ns) = rhs
      val (left, key) = (unwrap(eval(lhs)), NameValue(qualifiedName(name, ns)))
      // Uses the first overload whose two parameter types accept the operands. With none, a null
      // left side gives null and anything else is an error.
      ObjectKeyFilterOperator.value(node.location()).find(o => o.L.accepts(left) && o.R.accepts(key)).map(_.call(left, key))
        .getOrElse(if (isNull(left)) NullValue else error(s"Cannot select key-value pairs of a ${left.valueType.name}", node))
    case AttributeValueSelectorOpId | AttributeMultiValueSelectorOpId =>
      val NameNode(name, ns) = rhs
      val qname = qualifiedName(name, ns)
      def attribute(attributes: Option[Value[NameSeq]]) = attributes.flatMap(_.evaluate.keyValueOf(NameValue(qname))).map(p => unwrap(p._2))
      // Not unwrapped, so an AttributeDelegateValue built by `keyed` still shows its key's
      // attributes.
      val left = eval(lhs)
      // On an array, like `.a`, the attribute of each element that has it.
      if (is(unwrap(left), ArrayType)) ArrayValue(unwrap(left).evaluate.asInstanceOf[ArraySeq].toSeq().flatMap(e => attribute(attributesOfValue(e))), node)
      else attribute(attributesOfValue(left).orElse(attributesOfSelection(lhs))).getOrElse(NullValue)
    case DynamicSelectorOpId =>
      val value = unwrap(eval(lhs))
      val selector = unwrap(eval(rhs))
      // A Number indexes, a Range slices, a key or name selects with its namespace, and anything
      // else selects by its text.
      if (is(selector, NumberType)) index(value, selector.evaluate.asInstanceOf[Number].toInt, node)
      else if (is(selector, RangeType)) range(value, selector.evaluate.asInstanceOf[DWRange], node)
      else selectKey(value, if (is(selector, KeyType) || is(selector, NameType)) selector.evaluate.asInstanceOf[QualifiedName] else QualifiedName(string(selector), None), all = false)
    case RangeSelectorOpId => range(unwrap(eval(lhs)), unwrap(eval(rhs)).evaluate.asInstanceOf[DWRange], node)
    case FilterSelectorOpId =>
      val value = unwrap(eval(lhs))
      val condition = function(eval(rhs), rhs)
      if (is(value, ArrayType)) {
        val seq = value.evaluate.asInstanceOf[ArraySeq].toSeq()
        // The condition gets the element and its index, trimmed by callWith to what it accepts.
        ArrayValue(seq.zipWithIndex.filter(e => bool(callWith(condition, unwrap(e._1), NumberValue(e._2)))).map(_._1), node)
      } else if (isNull(value)) NullValue else error(s"Cannot filter a ${value.valueType.name}", node)
    case _ =>
      val left = unwrap(eval(lhs))
      val right = unwrap(eval(rhs))
      operation(op, left, right, node)
  }

  def operation(op: BinaryOpIdentifier, left: Value[_], right: Value[_], node: AstNode)(implicit ctx: EvaluationContext): Value[_] = op match {
    // Equality and ordering come from Value; the comparisons test the sign of compareTo's Number.
    case EqOpId => BooleanValue(left.equals(right), node)
    case NotEqOpId => BooleanValue(!left.equals(right), node)
    case SimilarOpId => BooleanValue(left.isSimilarTo(right), node)
    case GreaterThanOpId => BooleanValue(left.compareTo(right) > Number.zero, node)
    case GreaterOrEqualThanOpId => BooleanValue(left.compareTo(right) >= Number.zero, node)
    case LessThanOpId => BooleanValue(left.compareTo(right) < Number.zero, node)
    case LessOrEqualThanOpId => BooleanValue(left.compareTo(right) <= Number.zero, node)
    case ConcatOpId =>
      // Arrays take precedence: if either side is an array, the other is coerced to one and
      // appended. Two objects merge, keeping duplicate keys, and anything else joins as text: "a"
      // ++ 1 gives "a1".
      if (is(left, ArrayType) || is(right, ArrayType)) {
        ArrayValue(ArrayType.coerce(left).evaluate.toSeq() ++ ArrayType.coerce(right).evaluate.toSeq(), node)
      } else if (is(left, ObjectType) && is(right, ObjectType)) {
        ObjectValue(left.evaluate.asInstanceOf[ObjectSeq].toSeq() ++ right.evaluate.asInstanceOf[ObjectSeq].toSeq(), node)
      } else {
        StringValue(string(left) + string(right), node)
      }
    case RemoveOpId =>
      if (is(left, ObjectType)) {
        // `obj -- {a: 1}` removes the keys of the right object; `obj -- ["a"]` the keys named.
        val names = if (is(right, ObjectType)) right.evaluate.asInstanceOf[ObjectSeq].toSeq().map(_._1.evaluate) else ArrayType.coerce(right).evaluate.toSeq().map(n => QualifiedName(string(unwrap(n)), None))
        // A key is dropped when any listed name matches it, using QualifiedName.matches.
        ObjectValue(left.evaluate.asInstanceOf[ObjectSeq].toSeq().filterNot(kv => names.exists(_.matches(kv._1.evaluate))), node)
      } else if (is(left, ArrayType)) {
        val removed = ArrayType.coerce(right).evaluate.toSeq()
        // Removes every element equal to any element of the right side.
        ArrayValue(left.evaluate.asInstanceOf[ArraySeq].toSeq().filterNot(e => removed.exists(r => unwrap(e).equals(unwrap(r)))), node)
      } else error(s"Cannot remove from a ${left.valueType.name}", node)
    case AdditionOpId | SubtractionOpId => arithmetic(op, left, right, node)
    case MultiplicationOpId => NumberValue(NumberType.coerce(left).evaluate * NumberType.coerce(right).evaluate, node)
    case DivisionOpId =>
      val divisor = NumberType.coerce(right).evaluate
      // Checked before dividing, so a zero divisor gives a located error rather than the number
      // library's failure.
      if (divisor == Number.zero) error("Division by zero", node)
      NumberValue(NumberType.coerce(left).evaluate / divisor, node)
    case _ => error(s"Unsupported operator `${op.name}`", node)
  }

  private def arithmetic(op: BinaryOpIdentifier, left: Value[_], right: Value[_], node: AstNode)(implicit ctx: EvaluationContext): Value[_] = {
    val plus = op == AdditionOpId
    // Cases in order: x + array goes to the library operator; array + x appends; array - x removes
    // every equal element ([1,2,1] - 1 gives [2]); object - "k" removes that key; a date moves by
    // a period; anything else is numeric.
    if (plus && is(right, ArrayType) && !is(left, ArrayType)) {
      new AnyAdditionArrayOperator(node.location()).call(left, right)
    } else if (is(left, ArrayType) && plus) {
      ArrayValue(left.evaluate.asInstanceOf[ArraySeq].toSeq() :+ right, node)
    } else if (is(left, ArrayType)) {
      ArrayValue(left.evaluate.asInstanceOf[ArraySeq].toSeq().filterNot(e => unwrap(e).equals(right)), node)
    } else if (is(left, ObjectType) && !plus) {
      ObjectValue(left.evaluate.asInstanceOf[ObjectSeq].removeKey(QualifiedName(string(right), None)), node)
    } else if (is(right, PeriodType) && !is(left, NumberType)) {
      // Dates move by a period: |2020-01-01| + |P1D|.
      val period = right.evaluate.asInstanceOf[java.time.temporal.TemporalAmount]
      val temporal = left.evaluate.asInstanceOf[java.time.temporal.Temporal]
      // The moved date goes back through its own type's coercer as ISO text, so the result keeps
      // the left side's temporal type.
      left.valueType.baseType.coerce(new SimpleTemporalValue(if (plus) temporal.plus(period) else temporal.minus(period)), node)
    } else {
      val (l, r) = (NumberType.coerce(left).evaluate, NumberType.coerce(right).evaluate)
      NumberValue(if (plus) l + r else l - r, node)
    }
  }

  /**
    * A moved date, handed back to the coercer of its own type.
    */
  private class SimpleTemporalValue(t: java.time.temporal.Temporal) extends Value[CharSequence] {
    /**
     * java.time's toString gives the text that the temporal coercers parse back.
     */
    override def evaluate(implicit ctx: EvaluationContext): CharSequence = t.toString

    override def valueType(implicit ctx: EvaluationContext): Type = StringType

    override def location(): org.mule.weave.v2.parser.location.Location = UnknownLocation
  }
}

/**
  * `A | B`: `is` checks each member; `as` takes the first member that accepts the value as it is, else the
  * first the value coerces to.
  */
class UnionType(val of: Seq[Type]) extends Type {
  /**
   * For example, "String | Number".
   */
  override def name: String = of.map(_.name).mkString(" | ")

  override def weight: Int = 0

  override def coercer(implicit ctx: EvaluationContext): org.mule.weave.v2.model.values.coercion.ValueCoercer[Value[_]] = {
    new org.mule.weave.v2.model.values.coercion.ValueCoercer[Value[_]] {
      override def coerce(c: Value[_], targetType: Type, locationCapable: org.mule.weave.v2.parser.location.LocationCapable)(implicit ctx: EvaluationContext): Value[_] = {
        // A member that already accepts the value keeps it unchanged, so `"1" as Number | String`
        // stays "1". Otherwise the members are tried lazily in order and the first successful
        // coercion wins; if none succeeds, coercion fails.
        of.find(t => Interpreter.isOfType(c, t)).map(_ => c).orElse(of.toStream.flatMap(_.coerceMaybe(c)).headOption).getOrElse(fail(c, targetType))
      }
    }
  }
}

/**
  * The type a `type` directive names, resolved when first used.
  */
class LazyType(node: WeaveTypeNode, frame: Frame) extends Type {
  /**
   * Resolved once, the first time any member is used, in the directive's frame with no caller
   * context.
   */
  private lazy val resolved: Type = Interpreter.toType(node)(ExecutionContext(frame, null))

  override def name: String = resolved.name

  override def baseType(implicit ctx: EvaluationContext): Type = resolved.baseType

  override def schema(implicit ctx: EvaluationContext): Option[Schema] = resolved.schema

  override def weight: Int = resolved.weight

  override def coercer(implicit ctx: EvaluationContext): org.mule.weave.v2.model.values.coercion.ValueCoercer[Value[_]] = resolved.coercer

  /**
   * Delegates to the resolved type and casts the result to this type's value type.
   */
  override def coerce(value: Value[_], locationCapable: org.mule.weave.v2.parser.location.LocationCapable)(implicit ctx: EvaluationContext): V = {
    resolved.coerce(value, locationCapable).asInstanceOf[V]
  }
}
