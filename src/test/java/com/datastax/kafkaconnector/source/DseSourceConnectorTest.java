package com.datastax.kafkaconnector.source;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DseSourceConnectorTest {

  @Test
  void versionIsThePomVersion() {
    assertEquals(System.getProperty("project.version"), new DseSourceConnector().version());
  }
}
