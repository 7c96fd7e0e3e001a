/*
 * Hands each complete HTTP request outside /socket.io to HttpRoutes and turns any exception into a
 * 500 JSON reply naming the exception class. It writes the reply with its headers and length, and
 * closes the connection unless the request asked for keep-alive.
 */
package stubs.server;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.Map;

/**
 * Part of the stand-in server: hands every HTTP request outside /socket.io on the Socket.IO port
 * to HttpRoutes and writes its reply; Socket.IO requests go on down the pipeline.
 */
@ChannelHandler.Sharable
class HttpHandler extends ChannelInboundHandlerAdapter {
    private final HttpRoutes routes;

    HttpHandler(HttpRoutes routes) {
        this.routes = routes;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (!(msg instanceof FullHttpRequest)) {
            ctx.fireChannelRead(msg);
            return;
        }
        FullHttpRequest request = (FullHttpRequest) msg;
        QueryStringDecoder uri = new QueryStringDecoder(request.uri());
        if (uri.path().startsWith("/socket.io")) {
            ctx.fireChannelRead(msg);
            return;
        }
        boolean keepAlive = HttpUtil.isKeepAlive(request);
        HttpRoutes.Reply reply;
        try {
            reply = routes.handle(request.method().name(), uri.path(), request.headers().get(HttpHeaderNames.COOKIE),
                    ByteBufUtil.getBytes(request.content()));
        } catch (Exception e) {
            reply = HttpRoutes.Reply.json(500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        } finally {
            request.release();
        }
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.valueOf(reply.status), Unpooled.wrappedBuffer(reply.body));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.type);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            response.headers().add(header.getKey(), header.getValue());
        }
        HttpUtil.setContentLength(response, reply.body.length);
        if (keepAlive) {
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        }
        ChannelFuture future = ctx.writeAndFlush(response);
        if (!keepAlive) {
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }
}
