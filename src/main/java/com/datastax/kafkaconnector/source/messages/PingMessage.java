package com.datastax.kafkaconnector.source.messages;

/**
 * Has no fields; only its PING type name carries meaning.
 */
public class PingMessage extends PubSubMessage {
}
