/*
 * Hands the file and destination directory unchanged to FileExtractor.extract and returns the File
 * it yields.
 */
package org.jboss.shrinkwrap.resolver.impl.maven.embedded

import java.io.File

/*
 * Weaved in delegate 
 */
object WeaveFileExtractor {

  def extract(fileToExtract: File, destinationDir: File): File = FileExtractor.extract(fileToExtract, destinationDir)
}
