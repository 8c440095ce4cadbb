/*
 * Builds a DseSourceRecord from a fully filled ReplicationMessage and checks each part of the
 * result: the topic, a source partition per keyspace and table, the microsecond offset, the
 * millisecond timestamp, the JSON key and value strings, and the three headers in order.
 */
package com.datastax.kafkaconnector.source.records;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.datastax.kafkaconnector.source.messages.ReplicationMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.header.Header;
import org.junit.jupiter.api.Test;

class DseSourceRecordTest {

  @Test
  void buildsARecordFromAReplicationMessage() throws Exception {
    ReplicationMessage message = new ReplicationMessage();
    message.setReplicationType("INSERT");
    message.setKeyspace("ks");
    message.setTable("users");
    message.setTimestampMicroseconds(1_500_000_123L);
    message.setPrimaryKey(Map.of("id", 7));
    message.setRow(Map.of("name", "ada"));

    DseSourceRecord record = new DseSourceRecord.Builder().withMessage(message).withTopic("rows").build();

    assertEquals("rows", record.topic());
    // Records from the same keyspace and table share one partition.
    assertEquals(Map.of("keyspace", "ks", "table", "users"), record.sourcePartition());
    // The offset keeps the full microseconds, unlike the record timestamp.
    assertEquals(Map.of("timestamp_microseconds", 1_500_000_123L), record.sourceOffset());
    // 1_500_000_123 microseconds divided by 1000 is truncated to 1_500_000 milliseconds.
    assertEquals(1_500_000L, record.timestamp());
    assertEquals("{\"id\":7}", record.key());
    assertEquals("{\"name\":\"ada\"}", record.value());
    List<String> headers = new ArrayList<>();
    for (Header header : record.headers()) {
      headers.add(header.key() + "=" + header.value());
    }
    // The headers come in a fixed order: replication_type, keyspace, table.
    assertEquals(List.of("replication_type=INSERT", "keyspace=ks", "table=users"), headers);
  }
}
