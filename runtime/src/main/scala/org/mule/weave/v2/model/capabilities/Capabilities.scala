package org.mule.weave.v2.model.capabilities

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.NameSeq
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.location.Location
import org.mule.weave.v2.parser.location.LocationCapable
import org.mule.weave.v2.parser.location.UnknownLocation

/**
 * Takes its location from another element (usually the AST node or reader token it came from).
 */
trait DelegateLocationCapable extends LocationCapable {
  def delegate: LocationCapable

  override def location(): Location = delegate.location()
}

trait EmptyLocationCapable extends LocationCapable {
  override def location(): Location = UnknownLocation
}

object UnknownLocationCapable extends EmptyLocationCapable

/**
 * A value whose location is set after it is built (a native function gets the location of the
 * call that names it).
 */
trait UpdateLocationCapable extends LocationCapable {
  private var theLocation: Location = UnknownLocation

  def updateLocation(location: Location): Unit = theLocation = location

  override def location(): Location = theLocation
}

/**
 * A value that still knows the key it was selected under (`payload.a` keeps `a`), and so the key's
 * attributes.
 */
trait KeyCapable extends AttributesCapable {
  def key()(implicit ctx: EvaluationContext): Value[QualifiedName]
}

trait AttributesCapable {
  def attributes(implicit ctx: EvaluationContext): Option[Value[NameSeq]]
}
