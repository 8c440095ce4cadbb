/*
 * Starts DseSourceConnector against two local nodes that each report the same two-address cluster
 * and the destination demo. It then checks how the connector reacts to the topology those nodes
 * send. A counting ConnectorContext records each request for new task configs, and taskConfigs is
 * read back as sorted contact-point groups. Further tests cover required-setting validation and
 * the version string. The await helper defined here is also used by DseSourceTaskTest.
 */
package com.datastax.kafkaconnector.source;

import static com.datastax.kafkaconnector.source.DseSourceConnector.CONTACT_POINTS_CONFIG;
import static com.datastax.kafkaconnector.source.DseSourceConnector.DESTINATION_CONFIG;
import static com.datastax.kafkaconnector.source.DseSourceConnector.TOPIC_CONFIG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigValue;
import org.apache.kafka.common.metrics.PluginMetrics;
import org.apache.kafka.connect.connector.ConnectorContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubnode.StubNode;

class DseSourceConnectorTest {

  private static final List<String> CLUSTER = List.of("127.0.0.1", "127.0.0.2");

  /**
   * Calls the condition every 50 ms and fails with "timed out" once 10 seconds pass without it
   * returning true. An exception thrown by the condition ends the wait at once.
   */
  static void await(Callable<Boolean> condition) throws Exception {
    long deadline = System.currentTimeMillis() + 10_000;
    while (!condition.call()) {
      assertTrue(System.currentTimeMillis() < deadline, "timed out");
      Thread.sleep(50);
    }
  }

  /**
   * Keeps only each task's contact points and sorts them, so a match against CLUSTER does not
   * depend on the order the tasks come in.
   */
  private static List<String> groups(DseSourceConnector connector, int maxTasks) {
    return connector.taskConfigs(maxTasks).stream()
        .map(config -> config.get(CONTACT_POINTS_CONFIG))
        .sorted()
        .collect(Collectors.toList());
  }

  /**
   * Counts calls to requestTaskReconfiguration made by the connector under test.
   */
  private final AtomicInteger requests = new AtomicInteger();
  private StubNode first;
  private StubNode second;
  private DseSourceConnector connector;

  @BeforeEach
  void startTwoNodeCluster() throws InterruptedException {
    first = new StubNode("127.0.0.1", CLUSTER, List.of("demo")).start();
    second = new StubNode("127.0.0.2", CLUSTER, List.of("demo")).start();
  }

  @AfterEach
  void stopAll() {
    // The validate and version tests never start a connector, so this field can still be null
    // here.
    if (connector != null) {
      connector.stop();
    }
    first.close();
    second.close();
  }

  /** Starts a connector whose worker context counts its requests for new task configs. */
  private void start(String contactPoints) {
    connector = new DseSourceConnector();
    connector.initialize(
        new ConnectorContext() {
          @Override
          public void requestTaskReconfiguration() {
            requests.incrementAndGet();
          }

          @Override
          public void raiseError(Exception e) {
          }

          @Override
          public PluginMetrics pluginMetrics() {
            return null;
          }
        });
    connector.start(
        Map.of(TOPIC_CONFIG, "rows", DESTINATION_CONFIG, "demo", CONTACT_POINTS_CONFIG, contactPoints));
  }

  @Test
  void learnsTheClusterFromOneNodeAndSpreadsItsNodesOverTasks() throws Exception {
    // Only one contact point is given; the second node can only become known from the topology
    // that the first node reports.
    start("127.0.0.1");
    // Learning about the unlisted node should lead to exactly one request for new task configs.
    await(() -> requests.get() == 1);
    // With two nodes, each task gets one node whether two or three tasks are allowed, so a third
    // task gets no config.
    assertEquals(CLUSTER, groups(connector, 2));
    assertEquals(CLUSTER, groups(connector, 3));
    for (Map<String, String> config : connector.taskConfigs(2)) {
      assertEquals("rows", config.get(TOPIC_CONFIG));
      assertEquals("demo", config.get(DESTINATION_CONFIG));
    }
  }

  @Test
  void asksForNoNewTaskConfigsWhenTheTopologyMatchesItsContactPoints() throws Exception {
    // The space after the comma checks that surrounding whitespace is trimmed from each contact
    // point.
    start("127.0.0.1, 127.0.0.2");
    await(() -> first.accepted() > 0 && second.accepted() > 0);
    // Time for both topology answers to arrive.
    Thread.sleep(1000);
    // The reported topology matches the configured nodes, so no reconfiguration is requested.
    assertEquals(0, requests.get());
    assertEquals(CLUSTER, groups(connector, 2));
  }

  @Test
  void requiresTopicDestinationAndContactPoints() {
    // An empty config should give an error message on each of the three required settings and on
    // no other setting.
    Set<String> missing = new DseSourceConnector().validate(Map.of()).configValues().stream()
        .filter(value -> !value.errorMessages().isEmpty())
        .map(ConfigValue::name)
        .collect(Collectors.toSet());
    assertEquals(Set.of(TOPIC_CONFIG, DESTINATION_CONFIG, CONTACT_POINTS_CONFIG), missing);
  }

  @Test
  void versionIsThePomVersion() {
    // The build is expected to pass project.version as a system property when the tests run.
    assertEquals(System.getProperty("project.version"), new DseSourceConnector().version());
  }
}
