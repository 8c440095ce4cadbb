package com.datastax.kafkaconnector.source;

import com.datastax.kafkaconnector.source.encoding.JsonToMessageDecoder;
import com.datastax.kafkaconnector.source.encoding.MessageToJsonEncoder;
import com.datastax.kafkaconnector.source.handlers.LoggingRequestHandler;
import com.datastax.kafkaconnector.source.handlers.TopologyMessageHandler;
import com.datastax.kafkaconnector.source.messages.TopologySubscribeMessage;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.json.JsonObjectDecoder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.util.ConnectorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka Connect source connector. It connects to every contact point on port 4004 and subscribes
 * to topology updates. It then spreads the known contact points across tasks.
 */
public class DseSourceConnector extends SourceConnector {

  private static final Logger LOG = LoggerFactory.getLogger(DseSourceConnector.class);

  public static final String TOPIC_CONFIG = "topic";
  public static final String DESTINATION_CONFIG = "destination";
  public static final String CONTACT_POINTS_CONFIG = "contact_points";

  private static final ConfigDef CONFIG_DEF =
      new ConfigDef()
          .define(
              TOPIC_CONFIG, ConfigDef.Type.LIST, ConfigDef.Importance.HIGH, "The topic to publish to")
          .define(
              DESTINATION_CONFIG,
              ConfigDef.Type.STRING,
              ConfigDef.Importance.HIGH,
              "The DSE advanced replication destination to subscribe")
          .define(
              CONTACT_POINTS_CONFIG,
              ConfigDef.Type.STRING,
              ConfigDef.Importance.HIGH,
              "List of contact points within the cluster (these are only used for initial discovery).");

  private String version;

  private String topic;
  private String destination;
  private Set<String> contactPoints;
  private NioEventLoopGroup group;

  @Override
  public void start(Map<String, String> props) {
    topic = props.get(TOPIC_CONFIG);
    destination = props.get(DESTINATION_CONFIG);
    // This is a concurrent set because updateContactPoints can replace its contents on a different
    // thread from the one calling taskConfigs. Values are split on commas and trimmed, so "a, b"
    // gives "a" and "b". Duplicate entries collapse into one.
    contactPoints = ConcurrentHashMap.newKeySet();
    Arrays.stream(props.get(CONTACT_POINTS_CONFIG).split(","))
        .map(String::trim)
        .forEach(contactPoints::add);

    group = new NioEventLoopGroup();

    Bootstrap bootstrap =
        new Bootstrap()
            .group(group)
            .channel(NioSocketChannel.class)
            .option(ChannelOption.SO_KEEPALIVE, true)
            .handler(
                new ChannelInitializer<SocketChannel>() {
                  @Override
                  protected void initChannel(SocketChannel ch) throws Exception {
                    // Inbound handlers run in the order they are added. JsonObjectDecoder must
                    // come first so that each later decode sees exactly one whole JSON object.
                    ch.pipeline().addLast(new JsonObjectDecoder());
                    ch.pipeline().addLast(new JsonToMessageDecoder());
                    ch.pipeline().addLast(new MessageToJsonEncoder());
                    ch.pipeline().addLast(new LoggingRequestHandler());
                    ch.pipeline().addLast(new TopologyMessageHandler(DseSourceConnector.this));
                  }
                });

    this.contactPoints.forEach(
        contactPoint -> {
          // Each contact point is connected independently and asynchronously on the fixed port
          // 4004. start returns before any of these connections complete.
          ChannelFuture future = bootstrap.connect(new InetSocketAddress(contactPoint, 4004));
          future.addListener(
              (ChannelFutureListener)
                  channelFuture -> {
                    // This runs once the connect attempt finishes. A failed contact point is only
                    // logged and is not retried.
                    if (channelFuture.isSuccess()) {
                      LOG.info("Successfully connected to {}", contactPoint);
                      channelFuture
                          .channel()
                          .pipeline()
                          .writeAndFlush(new TopologySubscribeMessage());
                    } else {
                      LOG.error("Connection attempt failed to {}", contactPoint);
                    }
                  });
        });
  }

  @Override
  public Class<? extends Task> taskClass() {
    return DseSourceTask.class;
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {

    List<Map<String, String>> taskConfigs = new ArrayList<>(maxTasks);

    // Splits the points into at most maxTasks groups whose sizes differ by at most one. For
    // example, 5 points and 2 tasks give groups of 3 and 2. With fewer points than maxTasks, each
    // point gets a group of its own and no group is empty.
    List<List<String>> contactPointGroups =
        ConnectorUtils.groupPartitions(
            new ArrayList<>(contactPoints), Math.min(maxTasks, contactPoints.size()));

    return contactPointGroups
        .stream()
        .map(
            groupedContactPoints -> {
              // Every task gets the same destination and topic; only the contact points differ.
              Map<String, String> config = new HashMap<>();
              config.put(CONTACT_POINTS_CONFIG, String.join(",", groupedContactPoints));
              config.put(DESTINATION_CONFIG, destination);
              config.put(TOPIC_CONFIG, topic);
              return config;
            })
        .collect(Collectors.toList());
  }

  @Override
  public void stop() {
    group.shutdownGracefully();
  }

  @Override
  public ConfigDef config() {
    return CONFIG_DEF;
  }

  @Override
  public String version() {
    // Reads the version lazily, only once. The second check inside the lock stops two racing
    // callers from both reading the resource.
    if (version != null) {
      return version;
    } else {
      synchronized (this) {
        if (version != null) {
          return version;
        }

        // Read into a local and publish it once, so that an unlocked caller never sees "UNKNOWN"
        // while the read is under way. A missing resource or a failed read leaves "UNKNOWN".
        String readVersion = "UNKNOWN";
        // Read the first line of the /version.txt resource on the class path
        try (InputStream versionStream =
            DseSourceConnector.class.getResourceAsStream("/version.txt")) {
          if (versionStream != null) {
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(versionStream, StandardCharsets.UTF_8));
            readVersion = reader.readLine();
          }
        } catch (Exception e) {
          // Keep the default version when the resource cannot be read
        }
        version = readVersion;
        return version;
      }
    }
  }

  public void updateContactPoints(Collection<String> endpoints) {
    // The size check catches the case where endpoints is a strict superset of or unequal to the
    // current set.
    if (this.contactPoints.containsAll(endpoints) && this.contactPoints.size() == endpoints.size()) {
      LOG.info("Endpoints match, no updates needed");
    } else {
      LOG.info("Received updated endpoints, reconfiguring");
      this.contactPoints.clear();
      this.contactPoints.addAll(endpoints);

      Map<String, String> newProps = new HashMap<>();
      newProps.put(
          DseSourceConnector.CONTACT_POINTS_CONFIG, String.join(",", this.contactPoints));
      newProps.put(DseSourceConnector.DESTINATION_CONFIG, destination);
      newProps.put(DseSourceConnector.TOPIC_CONFIG, topic);
      // Connector.reconfigure by default calls stop and then start with these props. That builds a
      // new event loop group and reconnects to every endpoint.
      reconfigure(newProps);
      // A Connect worker asks for new task configs, so the tasks get the new nodes. Main runs
      // without a worker and has no context.
      if (context != null) {
        context.requestTaskReconfiguration();
      }
    }
  }
}
