%dw 2.0
output application/xml
---
{
  project @(xmlns: "http://maven.apache.org/POM/4.0.0"): {
    modelVersion: "4.0.0",
    groupId: payload.groupId,
    artifactId: payload.assetId,
    version: payload.version,
    packaging: "mule-application",
    build: {
      plugins: {
        plugin: {
          groupId: "org.mule.tools.maven",
          artifactId: "mule-maven-plugin",
          version: "4.3.0",
          extensions: true
        }
      }
    },
    dependencies: {
      (payload.dependencies map (dependency) -> {
        dependency: {
          groupId: dependency.groupId,
          artifactId: dependency.assetId,
          version: versions[dependency.assetId] default dependency.version,
          (classifier: dependency.classifier) if (dependency.classifier != null)
        }
      })
    }
  }
}
