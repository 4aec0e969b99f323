/*
 * Exposes one shared XmlDataFormat instance, built without constructor arguments, as a singleton
 * object.
 */
package org.mule.weave.v2.module.xml

object DefaultXmlDataFormat extends XmlDataFormat
