package com.datastax.kafkaconnector.source.messages;

/**
 * Has no fields; only its PONG type name carries meaning.
 */
public class PongMessage extends PubSubMessage {
}
