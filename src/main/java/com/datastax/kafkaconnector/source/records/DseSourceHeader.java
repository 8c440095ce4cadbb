/*
 * Kafka Connect header holding a key and a value set once in the constructor, used by
 * DseSourceRecord for replication metadata.
 */
package com.datastax.kafkaconnector.source.records;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.header.Header;

public class DseSourceHeader implements Header {
    private String key;
    private Object value;

    public DseSourceHeader(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public Schema schema() {
        // Reports the string schema for every header, whatever the value's type.
        return Schema.STRING_SCHEMA;
    }

    @Override
    public Object value() {
        return value;
    }

    @Override
    public DseSourceHeader with(Schema schema, Object value) {
        return null;
    }

    @Override
    public DseSourceHeader rename(String key) {
        // Returns a new header with the same value and leaves this one unchanged.
        return new DseSourceHeader(key, value);
    }
}
