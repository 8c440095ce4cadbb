/*
 * Reacts to a SubscriptionFailureMessage from the channel by logging an error and closing the
 * connection; other message types pass on to later handlers.
 */
package com.datastax.kafkaconnector.source.handlers;

import com.datastax.kafkaconnector.source.messages.SubscriptionFailureMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionFailureMessageHandler extends SimpleChannelInboundHandler<SubscriptionFailureMessage> {
  private static final Logger LOG = LoggerFactory.getLogger(SubscriptionFailureMessageHandler.class);

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, SubscriptionFailureMessage msg) throws Exception {
    LOG.error("Subscription failed, shut it down");
    // Closing the context ends the channel, so nothing more is read on it.
    ctx.close();
  }
}
