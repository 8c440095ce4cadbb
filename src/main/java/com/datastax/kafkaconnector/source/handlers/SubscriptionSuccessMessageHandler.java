/*
 * Logs an info line when a SubscriptionSuccessMessage arrives; the message goes no further down
 * the pipeline.
 */
package com.datastax.kafkaconnector.source.handlers;

import com.datastax.kafkaconnector.source.messages.SubscriptionSuccessMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionSuccessMessageHandler extends SimpleChannelInboundHandler<SubscriptionSuccessMessage> {
  private static final Logger LOG = LoggerFactory.getLogger(SubscriptionSuccessMessageHandler.class);

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, SubscriptionSuccessMessage msg) throws Exception {
    // Only logging happens; no state changes on success.
    LOG.info("Successfully subscribed");
  }
}
