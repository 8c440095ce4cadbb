/*
 * Logs every PubSubMessage passing through the Netty pipeline, inbound in channelRead and outbound
 * in write, then always passes the message on, so the handler observes traffic without changing it
 * or the order of handlers.
 */
package com.datastax.kafkaconnector.source.handlers;

import com.datastax.kafkaconnector.source.messages.PubSubMessage;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingRequestHandler extends ChannelDuplexHandler {
  private static final Logger LOG = LoggerFactory.getLogger(LoggingRequestHandler.class);

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    if (PubSubMessage.class.isAssignableFrom(msg.getClass())) {
      LOG.info("Message {}", msg);
    }
    // Forwarding here is what keeps later inbound handlers receiving the message; leaving it out
    // would silently drop all traffic.
    super.channelRead(ctx, msg);
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    if (PubSubMessage.class.isAssignableFrom(msg.getClass())) {
      LOG.info("Message {}", msg);
    }
    super.write(ctx, msg, promise);
  }
}
