/*
 * Stand-in for one database node's replication endpoint on port 4004, for the tests and for local
 * runs of Main and of a Connect worker: the real database can't be had here. It is compiled with
 * the tests and is not part of the connector's jar.
 */
package stubnode;

import com.datastax.kafkaconnector.source.encoding.JsonToMessageDecoder;
import com.datastax.kafkaconnector.source.encoding.MessageToJsonEncoder;
import com.datastax.kafkaconnector.source.handlers.LoggingRequestHandler;
import com.datastax.kafkaconnector.source.messages.PubSubMessage;
import com.datastax.kafkaconnector.source.messages.SubscribeMessage;
import com.datastax.kafkaconnector.source.messages.SubscriptionFailureMessage;
import com.datastax.kafkaconnector.source.messages.SubscriptionSuccessMessage;
import com.datastax.kafkaconnector.source.messages.TopologyMessage;
import com.datastax.kafkaconnector.source.messages.TopologySubscribeMessage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StubNode implements AutoCloseable {

  private final String address;
  private final List<String> cluster;
  private final Map<String, ChannelGroup> subscribers = new ConcurrentHashMap<>();
  private final ChannelGroup connections = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
  private final AtomicInteger accepted = new AtomicInteger();
  private final ObjectMapper mapper =
      new ObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);
  private final NioEventLoopGroup group = new NioEventLoopGroup();

  /**
   * @param address the address to listen on, port 4004
   * @param cluster the addresses of all the cluster's nodes, sent as the topology
   * @param destinations the replication destinations that this node has
   */
  public StubNode(String address, List<String> cluster, List<String> destinations) {
    this.address = address;
    this.cluster = cluster;
    destinations.forEach(
        destination ->
            subscribers.put(destination, new DefaultChannelGroup(GlobalEventExecutor.INSTANCE)));
  }

  public StubNode start() throws InterruptedException {
    new ServerBootstrap()
        .group(group)
        .channel(NioServerSocketChannel.class)
        .childHandler(
            new ChannelInitializer<SocketChannel>() {
              @Override
              protected void initChannel(SocketChannel ch) {
                accepted.incrementAndGet();
                connections.add(ch);
                ch.pipeline().addLast(new JsonObjectDecoder());
                ch.pipeline().addLast(new JsonToMessageDecoder());
                ch.pipeline().addLast(new MessageToJsonEncoder());
                ch.pipeline().addLast(new LoggingRequestHandler());
                ch.pipeline()
                    .addLast(
                        new SimpleChannelInboundHandler<PubSubMessage>() {
                          @Override
                          protected void channelRead0(ChannelHandlerContext ctx, PubSubMessage msg) {
                            answer(ctx.channel(), msg);
                          }
                        });
              }
            })
        .bind(address, 4004)
        .sync();
    return this;
  }

  private void answer(Channel channel, PubSubMessage message) {
    if (message instanceof TopologySubscribeMessage) {
      channel.writeAndFlush(new TopologyMessage(cluster));
    } else if (message instanceof SubscribeMessage) {
      ChannelGroup destination = subscribers.get(((SubscribeMessage) message).getDestination());
      if (destination != null) {
        destination.add(channel);
        channel.writeAndFlush(new SubscriptionSuccessMessage());
      } else {
        channel.writeAndFlush(new SubscriptionFailureMessage());
      }
    }
  }

  /**
   * Sends one row, a JSON object that names its destination beside the REPLICATION message's
   * fields, to that destination's subscribers, stamped with the current time in microseconds.
   *
   * @return the number of subscribers it was sent to
   */
  public int feed(String row) throws IOException {
    ObjectNode message = (ObjectNode) mapper.readTree(row);
    ChannelGroup destination = subscribers.get(message.remove("destination").asText());
    if (destination == null) {
      return 0;
    }
    message.put("type", "REPLICATION");
    message.put("timestamp_microseconds", ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now()));
    destination.writeAndFlush(mapper.treeToValue(message, PubSubMessage.class));
    return destination.size();
  }

  /** The number of connections accepted so far. */
  public int accepted() {
    return accepted.get();
  }

  /** The number of connections still open. */
  public int open() {
    return connections.size();
  }

  @Override
  public void close() {
    group.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
  }

  /**
   * Usage: StubNode ADDRESS CLUSTER_ADDRESSES DESTINATIONS (the lists comma-separated). Reads rows
   * as JSON lines on standard input until it ends.
   */
  public static void main(String[] args) throws Exception {
    try (StubNode node =
        new StubNode(
                args[0], Arrays.asList(args[1].split(",")), Arrays.asList(args[2].split(",")))
            .start()) {
      System.out.println("Node listening on " + args[0] + ":4004; type rows as JSON lines");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        try {
          if (!line.isBlank()) {
            System.out.println("Sent to " + node.feed(line) + " subscriber(s)");
          }
        } catch (Exception e) {
          System.out.println("Not a row: " + e.getMessage());
        }
      }
    }
  }
}
