package com.datastax.kafkaconnector.source.encoding;

import com.datastax.kafkaconnector.source.messages.PubSubMessage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Writes outbound PubSubMessages as JSON bytes, naming fields in snake_case so fooBar becomes
 * "foo_bar", matching what JsonToMessageDecoder expects.
 */
public class MessageToJsonEncoder extends MessageToByteEncoder<PubSubMessage> {

  private final ObjectMapper mapper;

  public MessageToJsonEncoder() {
    mapper = new ObjectMapper();
    mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
  }

  @Override
  protected void encode(ChannelHandlerContext ctx, PubSubMessage msg, ByteBuf out)
      throws Exception {
    // Writes no delimiter; the JsonObjectDecoder on the other end finds object bounds from the
    // braces.
    byte[] bytes = mapper.writeValueAsBytes(msg);
    out.writeBytes(bytes);
  }
}
