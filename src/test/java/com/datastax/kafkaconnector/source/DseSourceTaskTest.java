/*
 * Runs DseSourceTask against one local node and follows it from subscribing, through receiving a
 * pushed row, to returning a SourceRecord from poll. It also checks that a subscription to a
 * destination the node lacks leaves no open connection and yields no records. Each test stops the
 * task in a finally block and closes the node through try-with-resources.
 */
package com.datastax.kafkaconnector.source;

import static com.datastax.kafkaconnector.source.DseSourceConnector.CONTACT_POINTS_CONFIG;
import static com.datastax.kafkaconnector.source.DseSourceConnector.DESTINATION_CONFIG;
import static com.datastax.kafkaconnector.source.DseSourceConnector.TOPIC_CONFIG;
import static com.datastax.kafkaconnector.source.DseSourceConnectorTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.source.SourceRecord;
import org.junit.jupiter.api.Test;

import stubnode.StubNode;

class DseSourceTaskTest {

  /**
   * Before sending this row, feed strips the destination and adds the REPLICATION type and the
   * current timestamp.
   */
  private static final String ROW = "{\"destination\":\"demo\",\"keyspace\":\"ks\",\"table\":\"users\","
      + "\"replication_type\":\"DELETE\",\"primary_key\":{\"id\":1},\"row\":{\"id\":1,\"name\":\"ada\"}}";

  private static DseSourceTask start(String destination) {
    DseSourceTask task = new DseSourceTask();
    task.start(Map.of(TOPIC_CONFIG, "rows", DESTINATION_CONFIG, destination, CONTACT_POINTS_CONFIG, "127.0.0.1"));
    return task;
  }

  @Test
  void turnsRowsPushedForItsDestinationIntoRecords() throws Exception {
    try (StubNode node = new StubNode("127.0.0.1", List.of("127.0.0.1"), List.of("demo")).start()) {
      DseSourceTask task = start("demo");
      try {
        // feed returns 0 until the task's SUBSCRIBE has been registered, so the row is re-sent
        // until exactly one subscriber receives it.
        await(() -> node.feed(ROW) == 1);
        List<SourceRecord> records = new ArrayList<>();
        // poll may return an empty list before the row arrives; addAll returns true only once it
        // has added something.
        await(() -> records.addAll(task.poll()));

        assertEquals(1, records.size());
        SourceRecord record = records.get(0);
        assertEquals("rows", record.topic());
        assertEquals("{\"id\":1}", record.key());
        assertEquals("{\"id\":1,\"name\":\"ada\"}", record.value());
        // The headers are replication_type, keyspace and table.
        assertEquals(3, record.headers().size());
        assertEquals("DELETE", record.headers().lastWithName("replication_type").value());
        // A second poll returns nothing, so the same row is not delivered twice.
        assertTrue(task.poll().isEmpty());
      } finally {
        task.stop();
      }
    }
  }

  @Test
  void closesTheConnectionWhenTheNodeLacksTheDestination() throws Exception {
    try (StubNode node = new StubNode("127.0.0.1", List.of("127.0.0.1"), List.of("demo")).start()) {
      // The node has only demo, so it answers this subscription with a SubscriptionFailureMessage.
      DseSourceTask task = start("other");
      try {
        // Waits until the node has accepted a connection and every connection has closed again.
        await(() -> node.accepted() > 0 && node.open() == 0);
        assertTrue(task.poll().isEmpty());
      } finally {
        task.stop();
      }
    }
  }
}
