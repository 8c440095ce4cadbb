/*
 * A reply with no fields, sent when a node lacks the requested destination.
 */
package com.datastax.kafkaconnector.source.messages;

public class SubscriptionFailureMessage extends PubSubMessage {
  @Override
  public String toString() {
    return "SubscriptionFailureMessage{" +
        '}';
  }
}
