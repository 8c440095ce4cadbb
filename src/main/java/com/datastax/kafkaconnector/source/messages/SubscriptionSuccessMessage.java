/*
 * Carries no fields; the "SUBSCRIPTION_SUCCESS" type value says subscription succeeded.
 */
package com.datastax.kafkaconnector.source.messages;

public class SubscriptionSuccessMessage extends PubSubMessage {
  @Override
  public String toString() {
    return "SubscriptionSuccessMessage{" +
        '}';
  }
}
