package com.selranex.socketjw;

import java.util.Map;

import com.Log;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

/**
 * Hands gateway requests that carry client data to their session: the POST of an xhr-polling
 * session (its body is the client's message), and the COMPAT/CURPAT forms. Also rebuilds the raw
 * text of a parsed request for the forwarders, and finds the upload folder rule of a request.
 */
public final class RequestRelay
{
    private RequestRelay()
    {
    }

    /**
     * A POST body goes to the session as one client message and the POST gets an empty 200
     * answer. The COMPAT GET form (sid given) is not built yet and answers 501.
     */
    public static void relay(ChannelHandlerContext ctx, HttpRequest request, Session session, String sid)
    {
        if (request.getMethod() != HttpMethod.POST || session == null) {
            notBuilt(ctx, request, "COMPAT");
            return;
        }
        String message = request.getContent().toString(CharsetUtil.UTF_8);
        HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        WebSocketUtil.addCorsHeader(request, ctx, res);
        res.headers().add("Content-Type", "text/plain; charset=UTF-8");
        org.jboss.netty.a.a.a.FileServerHandler.setExpiresHeaders(res, 0, "no-cache, no-store, must-revalidate, ");
        res.headers().add("Access-Control-Allow-Credentials", "true");
        res.setContent(ChannelBuffers.EMPTY_BUFFER);
        HttpHeaders.setContentLength(res, 0);
        RequestRouter.sendHttpResponse(ctx, request, res);
        session.handleMessage(message);
    }

    /**
     * The CURPAT form: not built yet, answers 501.
     */
    public static void relayCurrent(ChannelHandlerContext ctx, HttpRequest request, Session session, String sid)
    {
        notBuilt(ctx, request, "CURPAT");
    }

    private static void notBuilt(ChannelHandlerContext ctx, HttpRequest request, String form)
    {
        Log.log(form + " relay not built yet: " + request.getUri());
        RequestRouter.sendHttpResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_IMPLEMENTED));
    }

    /**
     * The upload rule of balance.bin for the route the request names, or null: a path starting with
     * "/~~name" or "/~-name" selects the rule "localhost/~~name" of NSIOServer.uploadBalance,
     * {default host, int[]{port}, folder, int[]{file port}}. Its folder [2] replaces the temp folder
     * as the base of the upload and list folders.
     */
    public static Object[] lookupClientInfo(ChannelHandlerContext ctx, HttpRequest request)
    {
        String uri = request.getUri();
        if (!uri.startsWith("/~~") && !uri.startsWith("/~-")) {
            return null;
        }
        int end = uri.indexOf("/", 3);
        String name = (end < 0) ? uri.substring(3) : uri.substring(3, end);
        if (name.length() <= 0) {
            return null;
        }
        return NSIOServer.uploadBalance.get("localhost/~~" + name);
    }

    /**
     * The request line and headers of a parsed HttpRequest as they go on the wire, ending with
     * the empty line; the body is not included. Anything else gives "".
     */
    public static String toRawRequest(Object msg)
    {
        if (!(msg instanceof HttpRequest)) {
            return "";
        }
        HttpRequest request = (HttpRequest) msg;
        StringBuilder sb = new StringBuilder();
        sb.append(request.getMethod().getName()).append(' ').append(request.getUri()).append(' ')
                .append(request.getProtocolVersion().getText()).append("\r\n");
        for (Map.Entry<String, String> h : request.headers().entries()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        return sb.toString();
    }
}
