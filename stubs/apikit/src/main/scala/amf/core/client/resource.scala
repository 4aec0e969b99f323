// Stand-in for the API modelling framework's resource loading (amf.core.client.*): a loader that fetches the text of
// an API file or of a file it references.
package amf.core.client {

  package common.remote {

    class Content(val content: String, val url: String)
  }

  package platform.resource {

    import java.util.concurrent.CompletableFuture

    import amf.core.client.common.remote.Content

    trait ResourceLoader {
      def fetch(resource: String): CompletableFuture[Content]
    }
  }
}
