package org.mule.weave.v2.el.module.service

import org.mule.runtime.api.el.BindingContext

/**
  * The bindings of the evaluation running, for the functions and modules of the runtime that need them.
  */
case class BindingContextProviderService(bindingContext: BindingContext) {
  def resolveBindingContext: BindingContext = bindingContext
}
