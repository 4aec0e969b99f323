// Stand-in for the IDE platform's events (org.mule.dx.platform.api.event) that dependency-model managers receive.
package org.mule.dx.platform.api.event

class DependencyModelChangeEvent

class ProjectDescriptorChangedEvent
