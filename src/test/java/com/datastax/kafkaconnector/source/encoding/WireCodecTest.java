/*
 * Checks the Netty codecs on an EmbeddedChannel, with no sockets involved. Inbound,
 * JsonObjectDecoder splits the byte stream into one frame per top-level JSON object, and
 * JsonToMessageDecoder maps each frame to a message class by its type field, filling snake_case
 * fields into the matching properties. Outbound, MessageToJsonEncoder writes each message as one
 * JSON object with its type name first.
 */
package com.datastax.kafkaconnector.source.encoding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.datastax.kafkaconnector.source.messages.ReplicationMessage;
import com.datastax.kafkaconnector.source.messages.SubscribeMessage;
import com.datastax.kafkaconnector.source.messages.TopologyMessage;
import com.datastax.kafkaconnector.source.messages.TopologySubscribeMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.json.JsonObjectDecoder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WireCodecTest {

  private static ByteBuf bytes(String text) {
    return Unpooled.copiedBuffer(text, StandardCharsets.UTF_8);
  }

  @Test
  void decodesConcatenatedObjectsIntoMessages() {
    // Handler order matters: objects must be framed before they can be mapped to messages.
    EmbeddedChannel channel = new EmbeddedChannel(new JsonObjectDecoder(), new JsonToMessageDecoder());
    // Two objects arrive in one buffer with no separator between them, and each must still become
    // its own message.
    channel.writeInbound(bytes(
        "{\"type\":\"TOPOLOGY_STATE\",\"endpoints\":[\"127.0.0.1\",\"127.0.0.2\"]}"
            + "{\"type\":\"REPLICATION\",\"replication_type\":\"UPDATE\",\"keyspace\":\"ks\","
            + "\"table\":\"users\",\"timestamp_microseconds\":1500000,"
            + "\"primary_key\":{\"id\":1},\"row\":{\"id\":1,\"name\":\"ada\"}}"));

    TopologyMessage topology = channel.readInbound();
    // List.copyOf lets the endpoints be compared with a List whatever collection type getEndpoints
    // returns.
    assertEquals(List.of("127.0.0.1", "127.0.0.2"), List.copyOf(topology.getEndpoints()));
    ReplicationMessage replication = channel.readInbound();
    assertEquals("UPDATE", replication.getReplicationType());
    assertEquals("ks", replication.getKeyspace());
    assertEquals("users", replication.getTable());
    assertEquals(1500000L, replication.getTimestampMicroseconds());
    // Jackson reads small JSON integers as Integer, so the value 1 equals the boxed int in Map.of.
    assertEquals(Map.of("id", 1), replication.getPrimaryKey());
    assertEquals(Map.of("id", 1, "name", "ada"), replication.getRow());
  }

  @Test
  void rejectsAnUnlistedType() {
    EmbeddedChannel channel = new EmbeddedChannel(new JsonObjectDecoder(), new JsonToMessageDecoder());
    // Netty wraps a failure inside a decoder in a DecoderException, which writeInbound rethrows.
    assertThrows(DecoderException.class, () -> channel.writeInbound(bytes("{\"type\":\"NOPE\"}")));
  }

  @Test
  void encodesOutgoingMessagesWithTheirType() {
    EmbeddedChannel channel = new EmbeddedChannel(new MessageToJsonEncoder());
    channel.writeOutbound(new SubscribeMessage("demo"), new TopologySubscribeMessage());

    ByteBuf subscribe = channel.readOutbound();
    // The type field comes before the message's own fields.
    assertEquals("{\"type\":\"SUBSCRIBE\",\"destination\":\"demo\"}", subscribe.toString(StandardCharsets.UTF_8));
    ByteBuf topologySubscribe = channel.readOutbound();
    // A message with no fields encodes to its type alone.
    assertEquals("{\"type\":\"TOPOLOGY_SUBSCRIBE\"}", topologySubscribe.toString(StandardCharsets.UTF_8));
  }
}
