package com.datastax.kafkaconnector.source.encoding;

import com.datastax.kafkaconnector.source.messages.PubSubMessage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * Turns one JSON object from the inbound bytes into a PubSubMessage, mapping snake_case keys such
 * as "foo_bar" to fields like fooBar.
 */
public class JsonToMessageDecoder extends ByteToMessageDecoder {

  private final ObjectMapper mapper;

  public JsonToMessageDecoder() {
    mapper = new ObjectMapper();
    mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
    // Reads every readable byte as one object; this relies on the JsonObjectDecoder ahead of it in
    // the pipeline passing one complete object at a time.
    byte[] bytes = new byte[internalBuffer().readableBytes()];
    internalBuffer().readBytes(bytes);
    out.add(mapper.readValue(bytes, PubSubMessage.class));
  }
}
