/*
 * Exposes one shared JsonDataFormat instance, built through its no-argument constructor, as a
 * singleton object.
 */
package org.mule.weave.v2.module.json

object DefaultJsonDataFormat extends JsonDataFormat()
