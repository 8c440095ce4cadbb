/*
 * Base type for every message on the pub/sub channel, set up for Jackson polymorphic JSON: each
 * message carries a "type" property whose value selects one of nine subclasses, for example
 * "TOPOLOGY_STATE" maps to TopologyMessage. Serializing writes that property, and reading picks
 * the subclass from it.
 */
package com.datastax.kafkaconnector.source.messages;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type")
@JsonSubTypes({
    // A type name not listed here makes Jackson reject the JSON.
    @JsonSubTypes.Type(value = PingMessage.class, name = "PING"),
    @JsonSubTypes.Type(value = SubscribeMessage.class, name = "SUBSCRIBE"),
    @JsonSubTypes.Type(value = TopologySubscribeMessage.class, name = "TOPOLOGY_SUBSCRIBE"),
    @JsonSubTypes.Type(value = PongMessage.class, name = "PONG"),
    @JsonSubTypes.Type(value = SubscriptionSuccessMessage.class, name = "SUBSCRIPTION_SUCCESS"),
    @JsonSubTypes.Type(value = SubscriptionFailureMessage.class, name = "SUBSCRIPTION_FAILURE"),
    @JsonSubTypes.Type(value = TopologyMessage.class, name = "TOPOLOGY_STATE"),
    @JsonSubTypes.Type(value = ShutDownMessage.class, name = "SHUTDOWN"),
    @JsonSubTypes.Type(value = ReplicationMessage.class, name = "REPLICATION")
})
public abstract class PubSubMessage {
}
