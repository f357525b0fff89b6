package com.selranex.socketjw;

import com.Log;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Opens sessions and answers gateway commands for RequestRouter: a new xhr-polling session
 * (polling true, run on its own thread), the websocket/flashsocket handshake, and the CLI and LPW
 * commands (run on the I/O thread). The new session is registered and its first answer is its id
 * as a "~m~" frame.
 */
public final class RequestHandler implements Runnable
{
    private final ChannelHandlerContext ctx;
    private final HttpRequest request;
    private final String uri;
    private final boolean polling;
    private final MessageEvent event;
    private final String approvedHash;
    private final String tabId;
    private final String authCode;

    public RequestHandler(ChannelHandlerContext ctx, HttpRequest request, String uri, boolean polling, Object unused, MessageEvent event)
    {
        this(ctx, request, uri, polling, unused, event, "", "", "", null);
    }

    public RequestHandler(ChannelHandlerContext ctx, HttpRequest request, String uri, boolean polling, Object unused, MessageEvent event,
            String approvedHash, String tabId, String authCode, Object unused2)
    {
        this.ctx = ctx;
        this.request = request;
        this.uri = uri;
        this.polling = polling;
        this.event = event;
        this.approvedHash = approvedHash;
        this.tabId = tabId;
        this.authCode = authCode;
    }

    @Override
    public void run()
    {
        try {
            if (polling) {
                openPollingSession();
            } else if (uri.contains(RequestRouter.websocketPath) || uri.contains(RequestRouter.flashsocketPath)
                    || uri.contains(RequestRouter.websocketPathCw) || uri.contains(RequestRouter.flashsocketPathCw)) {
                openWebSocketSession();
            } else if (uri.contains(RequestRouter.cliPath) || uri.contains(RequestRouter.lpwPath)) {
                Log.log("Gateway command not built yet: " + uri);
                RequestRouter.sendHttpResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_IMPLEMENTED));
            } else {
                RequestRouter.sendHttpResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND));
            }
        } catch (Exception ex) {
            Log.log("RequestHandler error: " + ex.getMessage());
            RequestRouter.closeChannel(ctx.getChannel());
        }
    }

    private void fillIdentity(SessionBase session)
    {
        session.remoteOrigin = ((HttpPipeline) ctx.getPipeline()).token;
        String ua = request.headers().get("User-Agent");
        session.userAgent = (ua == null) ? "" : ua;
        session.clientIp = WebSocketUtil.getClientIp(request);
        session.tabId = tabId;
        if (approvedHash.length() > 0) {
            session.approvalCookie = new String[] { "serverhash", approvedHash };
        }
    }

    private static String frame(String text)
    {
        return "~m~" + text.length() + "~m~" + text;
    }

    private void openPollingSession()
    {
        String id = WebSocketUtil.generateRandomToken();
        PollingSession session = new PollingSession(ctx, id, request);
        fillIdentity(session);
        session.connectionType = "xhr-polling";
        RequestRouter.pollingSessions.put(id, session);
        RequestRouter.sessionRegistry.add(session);
        Log.log("New xhr-polling session " + id + " tab " + tabId + " hash " + (approvedHash.length() > 0) + " auth " + (authCode.length() > 0));
        session.attachRequest(ctx, request);
        session.enqueue(frame(id));
    }

    private void openWebSocketSession()
    {
        boolean ssl = ctx.getPipeline().get(SslHandler.class) != null;
        String url = RequestRouter.buildSocketUrl("", "", request, ctx, uri, ssl ? "_https" : "");
        WebSocketServerHandshakerFactory factory = new WebSocketServerHandshakerFactory(url, null, false);
        WebSocketServerHandshaker handshaker = factory.newHandshaker(request);
        if (handshaker == null) {
            factory.sendUnsupportedWebSocketVersionResponse(ctx.getChannel());
            return;
        }
        ctx.getChannel().setAttachment(null);
        String id = WebSocketUtil.generateRandomToken();
        WebSocketSession session = new WebSocketSession(ctx, id, request);
        fillIdentity(session);
        session.connectionType = uri.contains("flashsocket") ? "flashsocket" : "websocket";
        session.handshake = handshaker;
        handshaker.handshake(ctx.getChannel(), request).syncUninterruptibly();
        RequestRouter.webSocketSessions.put(id, session);
        RequestRouter.sessionRegistry.add(session);
        session.send(frame(id), true);
    }
}
