/*
 * Checks that the component manager reads the descriptors the resolver returns under the
 * descriptor name, keeps them in resolver order, and finds, for a qualified name, each descriptor
 * that lists it.
 */
package org.mule.weave.v2.parser.component

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.sdk.WeaveResourceResolver

class ComponentManagerTest {

  @Test
  def descriptorsWrittenByThePackagerAreReadFromEachLibrary(): Unit = {
    val lib = ComponentDescriptor("lib", Seq(NameIdentifier("a::B"), NameIdentifier("a::C")))
    val other = ComponentDescriptor("other", Seq(NameIdentifier("a::B")))
    val resolver = new WeaveResourceResolver {
      override def resolve(name: NameIdentifier): Option[WeaveResource] = resolveAll(name).headOption
      override def resolvePath(path: String): Option[WeaveResource] = None
      override def resolveAll(name: NameIdentifier): Seq[WeaveResource] = {
        // Only the descriptor name resolves, and each descriptor is turned into text by write, so
        // the manager must parse what write produced.
        if (name == ComponentDescriptor.DESCRIPTOR) Seq(lib, other).map(d => WeaveResource(d.name, ComponentDescriptor.write(d))) else Seq()
      }
    }
    val manager = ComponentManager(resolver)
    assertEquals(Seq(lib, other), manager.components)
    // a::B is listed by both descriptors, so both names come back, in resolver order.
    assertEquals(Seq("lib", "other"), manager.componentsOf(NameIdentifier("a::B")).map(_.name))
    assertEquals(Seq("lib"), manager.componentsOf(NameIdentifier("a::C")).map(_.name))
  }
}
