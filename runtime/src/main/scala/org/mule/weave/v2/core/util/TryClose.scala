package org.mule.weave.v2.core.util

/**
 * Runs f on a resource and closes the resource afterwards, also when f throws.
 */
object TryClose {

  // The DummyImplicit keeps the two forms apart once erased.
  def apply[A <: AutoCloseable, B](resource: () => A, f: A => B)(implicit d: DummyImplicit): B = {
    val r = resource()
    try {
      f(r)
    } finally {
      if (r != null) r.close()
    }
  }

  def apply[A <: AutoCloseable, B](resource: () => A)(f: A => B): B = apply(resource, f)(DummyImplicit.dummyImplicit)
}
