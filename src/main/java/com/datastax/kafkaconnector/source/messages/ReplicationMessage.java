/*
 * Carries one replicated row change: the kind of change, its keyspace and table, a microsecond
 * timestamp, and the primary key and full row as maps from column name to value. Jackson fills the
 * fields through the setters and reads them through the getters. The millisecond getter is
 * computed from the stored microseconds and is kept out of JSON.
 */
package com.datastax.kafkaconnector.source.messages;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

/**
 * One replicated row change. The primary key and the row map column names to values.
 */
public class ReplicationMessage extends PubSubMessage {
  /**
   * Holds the change kind exactly as sent, such as INSERT, UPDATE or DELETE; nothing here checks
   * it against a fixed set.
   */
  private String replicationType;
  private String keyspace;
  private String table;
  /**
   * Filled from the wire field timestamp_microseconds; the record's partition offset and its
   * millisecond timestamp both come from this value.
   */
  private long timestampMicroseconds;
  private Map<String, Object> primaryKey;
  private Map<String, Object> row;

  public String getReplicationType() {
    return replicationType;
  }

  public void setReplicationType(String replicationType) {
    this.replicationType = replicationType;
  }

  public String getKeyspace() {
    return keyspace;
  }

  public void setKeyspace(String keyspace) {
    this.keyspace = keyspace;
  }

  public String getTable() {
    return table;
  }

  public void setTable(String table) {
    this.table = table;
  }

  public long getTimestampMicroseconds() {
    return timestampMicroseconds;
  }

  public void setTimestampMicroseconds(long timestampMicroseconds) {
    this.timestampMicroseconds = timestampMicroseconds;
  }

  /**
   * Derived from the microseconds; not part of the wire format.
   */
  @JsonIgnore
  public long getTimestampMilliseconds() {
    // Integer division truncates toward zero, so 1_500_000_123 microseconds gives 1_500_000
    // milliseconds and the remaining 123 are dropped.
    return timestampMicroseconds / 1000;
  }

  public Map<String, Object> getPrimaryKey() {
    return primaryKey;
  }

  public void setPrimaryKey(Map<String, Object> primaryKey) {
    this.primaryKey = primaryKey;
  }

  public Map<String, Object> getRow() {
    return row;
  }

  public void setRow(Map<String, Object> row) {
    this.row = row;
  }

  @Override
  public String toString() {
    return "ReplicationMessage{" +
        "replicationType='" + replicationType + '\'' +
        ", keyspace='" + keyspace + '\'' +
        ", table='" + table + '\'' +
        ", timestampMicroseconds=" + timestampMicroseconds +
        ", primaryKey=" + primaryKey +
        ", row=" + row +
        '}';
  }
}
