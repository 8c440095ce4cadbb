/*
 * Passes the endpoint list from each TopologyMessage to the connector so it can refresh its
 * contact points.
 */
package com.datastax.kafkaconnector.source.handlers;

import com.datastax.kafkaconnector.source.DseSourceConnector;
import com.datastax.kafkaconnector.source.messages.TopologyMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class TopologyMessageHandler extends SimpleChannelInboundHandler<TopologyMessage> {
  DseSourceConnector connector;

  public TopologyMessageHandler(DseSourceConnector connector) {
    this.connector = connector;
  }

  @Override
  protected void channelRead0(ChannelHandlerContext channelHandlerContext, TopologyMessage topologyMessage) throws Exception {
    // The endpoints may be null if the message was built with the no-argument constructor and
    // never set.
    connector.updateContactPoints(topologyMessage.getEndpoints());
  }
}
