/*
 * Asks for the replication rows of one destination and is encoded as a SUBSCRIBE object whose only
 * field is that destination.
 */
package com.datastax.kafkaconnector.source.messages;

/**
 * Asks a node to push the replication messages of one destination.
 */
public class SubscribeMessage extends PubSubMessage {
  private String destination;

  /**
   * An empty constructor lets a JSON mapper build the message and set the destination through the
   * setter.
   */
  public SubscribeMessage() {
  }

  public SubscribeMessage(String destination) {
    this.destination = destination;
  }

  public String getDestination() {
    return destination;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }

  @Override
  public String toString() {
    return "SubscribeMessage{" +
        "destination='" + destination + '\'' +
        '}';
  }
}
