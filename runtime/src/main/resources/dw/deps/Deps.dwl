/**
 * The Maven dependency annotation: `@MavenDependency(artifactId = "group:artifact:version")` on a directive makes the
 * host resolve that artifact and its dependencies.
 */
%dw 2.0

annotation MavenDependency(artifactId: String)
