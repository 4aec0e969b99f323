/*
 * Immutable value pairing an element's name with an integer identifier type.
 */
package org.mule.weave.lsp.indexer

case class ElementInformation( name:String,
                               identifierType:Int) {

}
