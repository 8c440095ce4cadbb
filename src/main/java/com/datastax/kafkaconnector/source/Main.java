/*
 * Runs the connector and one task outside a Connect worker against a single local contact point,
 * waiting five seconds between them.
 */
package com.datastax.kafkaconnector.source;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main {
  public static void main(String[] args) throws Exception {
    Map<String, String> config = new HashMap<>();
    // No topic is set, so the records built from these messages carry a null topic.
    config.put(DseSourceConnector.DESTINATION_CONFIG, "demo");
    config.put(DseSourceConnector.CONTACT_POINTS_CONFIG, "127.0.0.1");

    DseSourceConnector connector = new DseSourceConnector();
    connector.start(config);

    // Allow some time for connector to fully start
    Thread.sleep(5000);

    List<Map<String, String>> taskConfigs = connector.taskConfigs(1);
    DseSourceTask task = new DseSourceTask();
    task.start(taskConfigs.get(0));
  }
}
