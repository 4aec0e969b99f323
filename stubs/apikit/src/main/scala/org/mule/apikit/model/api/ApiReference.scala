// Stand-in for the API tools' reference to an API file (org.mule.apikit.model.api): its location and the loader that
// reads it and the files it references.
package org.mule.apikit.model.api

import amf.core.client.platform.resource.ResourceLoader

class ApiReference(location: String, resourceLoader: ResourceLoader) {
  def getLocation(): String = location

  def getResourceLoader(): ResourceLoader = resourceLoader
}

object ApiReference {
  def create(location: String, resourceLoader: ResourceLoader): ApiReference = new ApiReference(location, resourceLoader)
}
