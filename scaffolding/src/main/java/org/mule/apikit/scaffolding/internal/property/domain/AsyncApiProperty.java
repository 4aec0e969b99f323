package org.mule.apikit.scaffolding.internal.property.domain;

import java.util.Map;

/**
 * The connector module of each protocol that an API may name, by protocol.
 */
public class AsyncApiProperty {
  private Map<String, ProtocolProperty> protocols;

  public Map<String, ProtocolProperty> getProtocols() {
    return protocols;
  }

  public void setProtocols(Map<String, ProtocolProperty> protocols) {
    this.protocols = protocols;
  }
}
