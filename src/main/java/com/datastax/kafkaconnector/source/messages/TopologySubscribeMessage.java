/*
 * Carries no fields; the "TOPOLOGY_SUBSCRIBE" type value is its entire meaning.
 */
package com.datastax.kafkaconnector.source.messages;

public class TopologySubscribeMessage extends PubSubMessage {

  @Override
  public String toString() {
    return "TopologySubscribeMessage{" +
        '}';
  }
}
