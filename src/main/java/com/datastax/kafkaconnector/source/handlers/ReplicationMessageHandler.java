/*
 * Hands each decoded ReplicationMessage from the channel to the source task that owns this
 * handler.
 */
package com.datastax.kafkaconnector.source.handlers;

import com.datastax.kafkaconnector.source.DseSourceTask;
import com.datastax.kafkaconnector.source.messages.ReplicationMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class ReplicationMessageHandler extends SimpleChannelInboundHandler<ReplicationMessage> {
    private final DseSourceTask task;

    public ReplicationMessageHandler(DseSourceTask task) {
        this.task = task;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ReplicationMessage msg) throws Exception {
        // Only ReplicationMessage instances reach here; other types pass to the next handler
        // untouched.
        task.addMessage(msg);
    }
}
