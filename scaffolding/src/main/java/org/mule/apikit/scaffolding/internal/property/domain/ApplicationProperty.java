/*
 * Holds one nested settings object for asynchronous APIs, which stays null until its setter is
 * called.
 */
package org.mule.apikit.scaffolding.internal.property.domain;

/**
 * The scaffolder's settings ({@code application.yaml}).
 */
public class ApplicationProperty {
  private AsyncApiProperty asyncapi;

  public AsyncApiProperty getAsyncapi() {
    return asyncapi;
  }

  public void setAsyncapi(AsyncApiProperty asyncapi) {
    this.asyncapi = asyncapi;
  }
}
