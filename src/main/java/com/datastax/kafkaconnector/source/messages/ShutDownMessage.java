/*
 * Carries no fields; the "SHUTDOWN" type value is the whole content.
 */
package com.datastax.kafkaconnector.source.messages;

public class ShutDownMessage extends PubSubMessage {
}
