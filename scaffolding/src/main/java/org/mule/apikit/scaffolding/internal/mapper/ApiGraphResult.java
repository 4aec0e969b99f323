package org.mule.apikit.scaffolding.internal.mapper;

/**
 * The API's graph (JSON text) and its specification as read.
 */
public class ApiGraphResult {
  private final String graphApi;
  private final String specification;

  public ApiGraphResult(String graphApi, String specification) {
    this.graphApi = graphApi;
    this.specification = specification;
  }

  public String getGraphApi() {
    return graphApi;
  }

  public String getSpecification() {
    return specification;
  }
}
