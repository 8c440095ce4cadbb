package com.datastax.kafkaconnector.source.messages;

import java.util.Collection;

/**
 * Holds the endpoint strings sent under type "TOPOLOGY_STATE", which TopologyMessageHandler passes
 * to the connector.
 */
public class TopologyMessage extends PubSubMessage {
  private Collection<String> endpoints;

  /**
   * Needed for Jackson, which creates the object first and then fills endpoints through the
   * setter.
   */
  public TopologyMessage() {
  }

  public TopologyMessage(Collection<String> endpoints) {
    this.endpoints = endpoints;
  }

  public Collection<String> getEndpoints() {
    return endpoints;
  }

  public void setEndpoints(Collection<String> endpoints) {
    this.endpoints = endpoints;
  }

  @Override
  public String toString() {
    // Log text uses the label TopologyResponse.
    return "TopologyResponse{" +
        "endpoints=" + endpoints +
        '}';
  }
}
