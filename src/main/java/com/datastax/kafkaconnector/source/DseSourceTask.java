/*
 * Subscribes to a replication destination on each assigned contact point and hands received
 * replication messages to Kafka Connect as records. start opens one Netty connection per point,
 * and once a connection is up it sends a SubscribeMessage. Its pipeline turns incoming JSON into
 * messages and gives this task to ReplicationMessageHandler. addMessage queues messages into a
 * shared copy-on-write list, and poll drains that list on the Connect thread. start must run
 * before poll or addMessage, since it creates the list and the event loop group.
 */
package com.datastax.kafkaconnector.source;

import com.datastax.kafkaconnector.source.encoding.JsonToMessageDecoder;
import com.datastax.kafkaconnector.source.encoding.MessageToJsonEncoder;
import com.datastax.kafkaconnector.source.handlers.LoggingRequestHandler;
import com.datastax.kafkaconnector.source.handlers.ReplicationMessageHandler;
import com.datastax.kafkaconnector.source.handlers.SubscriptionFailureMessageHandler;
import com.datastax.kafkaconnector.source.handlers.SubscriptionSuccessMessageHandler;
import com.datastax.kafkaconnector.source.messages.ReplicationMessage;
import com.datastax.kafkaconnector.source.messages.SubscribeMessage;
import com.datastax.kafkaconnector.source.records.DseSourceRecord;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.json.JsonObjectDecoder;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DseSourceTask extends SourceTask {

  private static final Logger LOG = LoggerFactory.getLogger(DseSourceTask.class);

  /**
   * Split on commas without trimming; the connector's taskConfigs passes points it has already
   * trimmed and joined.
   */
  private Set<String> contactPoints;
  private String destination;
  private String topic;

  /**
   * Open channel for each point, keyed by the point string; only successful connections are added.
   */
  private Map<String, Channel> channels;

  private EventLoopGroup group;

  /**
   * Written by addMessage and drained by poll on another thread; copy-on-write lets poll iterate a
   * snapshot while new messages arrive.
   */
  private List<ReplicationMessage> messages;

  @Override
  public void initialize(SourceTaskContext context) {
    super.initialize(context);
  }

  @Override
  public void start(Map<String, String> props) {
    topic = props.get(DseSourceConnector.TOPIC_CONFIG);
    destination = props.get(DseSourceConnector.DESTINATION_CONFIG);
    contactPoints =
        new HashSet<>(Arrays.asList(props.get(DseSourceConnector.CONTACT_POINTS_CONFIG).split(",")));
    // Concurrent, since the connect listeners below put into it from several event loop threads.
    channels = new ConcurrentHashMap<>();

    group = new NioEventLoopGroup();
    messages = new CopyOnWriteArrayList<>();

    Bootstrap bootstrap =
        new Bootstrap()
            .group(group)
            .channel(NioSocketChannel.class)
            .option(ChannelOption.SO_KEEPALIVE, true)
            .handler(
                new ChannelInitializer<SocketChannel>() {
                  @Override
                  protected void initChannel(SocketChannel ch) throws Exception {
                    // Inbound bytes are cut into whole JSON objects, mapped to messages, then
                    // passed to the handlers after; outbound messages such as SubscribeMessage go
                    // through the encoder.
                    ch.pipeline().addLast(new JsonObjectDecoder());
                    ch.pipeline().addLast(new JsonToMessageDecoder());
                    ch.pipeline().addLast(new MessageToJsonEncoder());
                    ch.pipeline().addLast(new LoggingRequestHandler());
                    ch.pipeline().addLast(new SubscriptionSuccessMessageHandler());
                    ch.pipeline().addLast(new SubscriptionFailureMessageHandler());
                    ch.pipeline().addLast(new ReplicationMessageHandler(DseSourceTask.this));
                  }
                });

    this.contactPoints.forEach(
        contactPoint -> {
          // The connect is asynchronous and the listener runs later on an event loop thread, so
          // start returns before any subscription is sent.
          ChannelFuture future = bootstrap.connect(new InetSocketAddress(contactPoint, 4004));
          future.addListener(
              (ChannelFutureListener)
                  channelFuture -> {
                    if (channelFuture.isSuccess()) {
                      channels.put(contactPoint, channelFuture.channel());
                      LOG.info("Successfully connected to {}", contactPoint);
                      channelFuture
                          .channel()
                          .pipeline()
                          .writeAndFlush(new SubscribeMessage(destination));
                    } else {
                      LOG.error("Connection attempt failed to {}", contactPoint);
                    }
                  });
        });
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    // Gather the records we'll return
    List<SourceRecord> records = new ArrayList<>();
    // Holds only messages that built into records; one that throws is left out, stays queued and
    // is tried again on the next poll.
    List<ReplicationMessage> processedMessages = new ArrayList<>();

    // Fill returning structure
    messages.forEach(
        message -> {
          try {
            DseSourceRecord sourceRecord =
                new DseSourceRecord.Builder().withMessage(message).withTopic(topic).build();

            records.add(sourceRecord);
            processedMessages.add(message);
          } catch (Exception ex) {
            LOG.error("Error encoding replication message");
          }
          // This runs once per message with the list gathered so far; the loop walks the snapshot
          // taken when it began, so removals don't disturb it, and messages added meanwhile wait
          // for the next poll.
          messages.removeAll(processedMessages);
        });

    // Returns at once, possibly with an empty list, without waiting for messages.
    return records;
  }

  @Override
  public void stop() {
    // Asynchronous; the group's event loops close their channels as they shut down.
    group.shutdownGracefully();
  }

  /**
   * Each call builds a new connector, which reads the first line of /version.txt or falls back to
   * "UNKNOWN".
   */
  @Override
  public String version() {
    // all tasks have the same version as the connector
    return new DseSourceConnector().version();
  }

  /**
   * Queues a message for the next poll; the copy-on-write list lets this be called from a thread
   * other than poll's.
   */
  public void addMessage(ReplicationMessage message) {
    messages.add(message);
  }
}
