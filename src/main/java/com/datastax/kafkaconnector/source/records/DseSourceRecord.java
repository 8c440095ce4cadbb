/*
 * Builds Kafka Connect source records from replication messages. The Builder takes a topic and a
 * ReplicationMessage, then build() derives the partition, offset, headers, JSON key and value, and
 * timestamp from that message.
 */
package com.datastax.kafkaconnector.source.records;

import com.datastax.kafkaconnector.source.messages.ReplicationMessage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.header.Header;
import org.apache.kafka.connect.source.SourceRecord;

public class DseSourceRecord extends SourceRecord {
    public DseSourceRecord(
            Map<String, ?> sourcePartition,
            Map<String, ?> sourceOffset,
            String topic,
            Schema keySchema,
            Object key,
            Schema valueSchema,
            Object value,
            Long timestamp,
            Iterable<Header> headers) {
        // Passing null as the Kafka partition lets the producer choose it, usually from the key.
        super(sourcePartition, sourceOffset, topic, null, keySchema, key, valueSchema, value, timestamp, headers);
    }

    public static class Builder {
        /**
         * One mapper is shared by all builds; Jackson mappers can be shared once configured. Any
         * bean properties in the key or row are written in snake_case.
         */
        private static final ObjectMapper mapper = new ObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        private String topic;
        private ReplicationMessage message;

        private final static String REPLICATION_TYPE_HEADER = "replication_type";
        private final static String KEYSPACE_HEADER = "keyspace";
        private final static String TABLE_HEADER = "table";

        public Builder withTopic(String topic) {
            this.topic = topic;
            return this;
        }

        public Builder withMessage(ReplicationMessage message) {
            this.message = message;
            return this;
        }

        /**
         * withMessage must be called first, or the first getter call throws NullPointerException;
         * topic is passed through even if null. JSON errors from the mapper surface as the
         * declared Exception.
         */
        public DseSourceRecord build() throws Exception {
            // Create the source partition map
            Map<String, String> sourcePartition = new HashMap<>();
            // Kafka Connect keeps offsets per partition map, so each keyspace and table pair, e.g.
            // {keyspace=ks, table=t}, tracks its own position.
            sourcePartition.put("keyspace", message.getKeyspace());
            sourcePartition.put("table", message.getTable());

            // Create the source offset map
            Map<String, Long> sourceOffset = new HashMap<>();
            // The offset stored for that partition is the message's microsecond timestamp.
            sourceOffset.put("timestamp_microseconds", message.getTimestampMicroseconds());

            // Create headers
            ArrayList<Header> headers = new ArrayList<>();
            headers.add(new DseSourceHeader(REPLICATION_TYPE_HEADER, message.getReplicationType()));
            headers.add(new DseSourceHeader(KEYSPACE_HEADER, message.getKeyspace()));
            headers.add(new DseSourceHeader(TABLE_HEADER, message.getTable()));

            // Serialize key and value as JSON strings
            String keyJson = mapper.writeValueAsString(message.getPrimaryKey());
            // Both key and value become JSON strings, matching the string schemas passed below.
            String valueJson = mapper.writeValueAsString(message.getRow());

            // The record timestamp uses milliseconds, while the offset keeps microseconds.
            return new DseSourceRecord(
                    sourcePartition,
                    sourceOffset,
                    topic,
                    Schema.STRING_SCHEMA,
                    keyJson,
                    Schema.STRING_SCHEMA,
                    valueJson,
                    message.getTimestampMilliseconds(),
                    headers);
        }
    }
}
