package org.mule.weave.v2.parser.phase

/**
  * A step of the front end. A phase that gives no result stops the chain; its messages stay in the context.
  */
trait CompilationPhase[-I, +O] {

  def call(input: I, context: ParsingContext): PhaseResult[O]

  def chainWith[R](next: CompilationPhase[O, R]): CompilationPhase[I, R] = {
    val first = this
    new CompilationPhase[I, R] {
      override def call(input: I, context: ParsingContext): PhaseResult[R] = {
        val result = first.call(input, context)
        if (result.hasResult()) next.call(result.getResult(), context) else PhaseResult(None, context.messageCollector)
      }
    }
  }
}

object CompilationPhase {

  /**
    * The phase, reporting its start and end to the context's notification manager under name.
    */
  def notifying[I, O](name: String, phase: CompilationPhase[I, O]): CompilationPhase[I, O] = new CompilationPhase[I, O] {
    override def call(input: I, context: ParsingContext): PhaseResult[O] = {
      context.notificationManager.phaseStarted(name, context)
      try phase.call(input, context) finally context.notificationManager.phaseEnded(name, context)
    }
  }
}
