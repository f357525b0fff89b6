package com.selranex.socketjw;

import com.Log;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.CharsetUtil;

/**
 * Opens sessions and answers gateway commands for RequestRouter: a new xhr-polling session
 * (polling true, run on its own thread), the websocket/flashsocket handshake, the xhr client
 * approval (COOKIE/), the native client status (AUTH/) and the CLI and LPW commands (run on the
 * I/O thread; CLI answers 501). The new session is registered and its first answer is its id as a "~m~" frame.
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
            } else if (uri.contains(RequestRouter.cookiePath)) {
                approveClient();
            } else if (uri.contains(RequestRouter.authPath)) {
                // registerClientXhr reads its status character at index 6, right after "/AUTH/".
                RequestRouter.registerClientXhr(ctx, uri.substring(uri.indexOf(RequestRouter.authPath) + RequestRouter.authPath.length() - 6), request);
            } else if (uri.contains(RequestRouter.lpwPath)) {
                issueLogonTicket();
            } else if (uri.contains(RequestRouter.cliPath)) {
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
        session.referer = request.headers().get("Referer");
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
        // The opening GET is answered at once with the id the client names in its next requests.
        session.respondWith(request, frame(id), ctx);
    }

    private void openWebSocketSession()
    {
        if (!originHostMatches()) {
            Log.log("Websocket origin refused: " + request.headers().get("Origin") + " for " + request.headers().get("Host"));
            RequestRouter.sendHttpResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
            return;
        }
        boolean ssl = ctx.getPipeline().get(SslHandler.class) != null;
        String url = RequestRouter.buildSocketUrl("", "", request, ctx, uri, ssl ? "_https" : "");
        WebSocketServerHandshakerFactory factory = new WebSocketServerHandshakerFactory(url, null, false);
        WebSocketServerHandshaker handshaker = factory.newHandshaker(request);
        if (handshaker == null) {
            factory.sendUnsupportedWebSocketVersionResponse(ctx.getChannel());
            return;
        }
        ctx.getChannel().setAttachment(null);
        // Frames are no HTTP: the request guard and the byte catcher leave the pipeline, as when
        // a forward replaces the HTTP chain.
        ChannelHandler h;
        if ((h = ctx.getPipeline().get("httperror")) != null) {
            ctx.getPipeline().remove(h);
            ((HttpProxyHandler) h).reset();
        }
        if ((h = ctx.getPipeline().get("httpcatch")) != null) {
            ctx.getPipeline().remove(h);
            ((CatchHandler) h).dispose();
        }
        String id = WebSocketUtil.generateRandomToken();
        WebSocketSession session = new WebSocketSession(ctx, id, request);
        fillIdentity(session);
        session.connectionType = uri.contains("flashsocket") ? "flashsocket" : "websocket";
        session.tabId = socketTab();
        session.handshake = handshaker;
        session.maxFrameSize = NSIOServer.maxWebsocketFrameSize;
        // As on the xhr-polling path: the session keeps the serverhash (current, else previous)
        // its upgrade request carried, which uploads and listings check as its approval cookie.
        String cookie = request.headers().get("Cookie");
        synchronized (HeartbeatTaskPol.hashes) {
            for (String hash : HeartbeatTaskPol.hashes) {
                if (cookie != null && hash.length() > 0 && session.approvalCookie == null
                        && (cookie.contains("serverhash=" + hash) || cookie.contains("serverhash = " + hash))) {
                    session.approvalCookie = new String[] { "serverhash", hash };
                }
            }
        }
        handshaker.handshake(ctx.getChannel(), request);
        RequestRouter.webSocketSessions.put(id, session);
        RequestRouter.sessionRegistry.add(session);
        session.send(frame(id), true);
    }

    /**
     * LPW: the Windows logon given as WinUser, WinPassword, WinDomain and (unless
     * allow_cmdline_in_lpw=false) WinCmdline, in the query or a form body, becomes a one-shot logon
     * ticket: NSIOServer.logonTickets keeps it as a web credentials section under a new 32 character
     * key for SessionLauncher, which takes it for "-u @key" within 120 s. The answer is the key.
     */
    private void issueLogonTicket()
    {
        String query = (request.getMethod() == HttpMethod.POST) ? "?" + request.getContent().toString(CharsetUtil.UTF_8) : uri;
        java.util.Map<String, java.util.List<String>> params = new QueryStringDecoder(query).getParameters();
        String key = WebSocketUtil.generateRandomToken();
        StringBuilder entry = new StringBuilder("[").append(key).append("]\r\nWebPassword=\r\n");
        for (String name : new String[] { "WinUser", "WinPassword", "WinDomain", "WinCmdline" }) {
            if (params.containsKey(name) && (NSIOServer.cmdlineInLpw || !name.equals("WinCmdline"))
                    && !params.get(name).get(0).matches("(?s).*[\\r\\n].*")) {
                entry.append(name).append('=').append(params.get(name).get(0)).append("\r\n");
            }
        }
        NSIOServer.logonTickets.put(key, new Object[] { entry.toString(), NSIOServer.accessControl.now() });
        sendText(new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK), key);
    }

    /** Sends res with text as its uncached plain-text body, with the CORS header of the request. */
    private void sendText(HttpResponse res, String text)
    {
        WebSocketUtil.addCorsHeader(request, ctx, res);
        res.headers().add("Content-Type", "text/plain; charset=UTF-8");
        org.jboss.netty.a.a.a.FileServerHandler.setExpiresHeaders(res, 0, "no-cache, no-store, must-revalidate, ");
        res.setContent(ChannelBuffers.copiedBuffer(text, CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(res, res.getContent().readableBytes());
        RequestRouter.sendHttpResponse(ctx, request, res);
    }

    /**
     * websockets_origin_host_match: null turns the check off. Otherwise a request with an Origin
     * header must name the host of its Host header, or a host of the list; unless
     * strictOriginHostMatch, a Host on this machine or the intranet (localhost, 127.x, 10.x,
     * 192.168.x, a name without a dot) is not checked.
     */
    private boolean originHostMatches()
    {
        String hosts = NSIOServer.websocketOriginHosts;
        String origin = request.headers().get("Origin");
        if (hosts == null || origin == null) {
            return true;
        }
        String host = hostOf(request.headers().get("Host"));
        if (!NSIOServer.strictOriginHostMatch && (host.equals("localhost") || host.startsWith("127.") || host.startsWith("10.")
                || host.startsWith("192.168.") || host.indexOf('.') < 0)) {
            return true;
        }
        String originHost = hostOf(origin.substring(origin.indexOf("://") + 3));
        return originHost.equals(host) || ("," + hosts.toLowerCase() + ",").contains("," + originHost + ",");
    }

    /**
     * The host of "host[:port][/path]", lower case; "" for null.
     */
    private static String hostOf(String authority)
    {
        if (authority == null) {
            return "";
        }
        int end = authority.indexOf('/');
        if (end >= 0) {
            authority = authority.substring(0, end);
        }
        end = authority.lastIndexOf(':');
        if (end >= 0 && authority.indexOf(']') < end) {
            authority = authority.substring(0, end);
        }
        return authority.toLowerCase();
    }

    /**
     * COOKIE/<tab>: approves the browser tab for xhr-polling. A request without a known
     * client_xhr-polling cookie gets a new XhrClient for its origin, client IP, user agent and tab,
     * and the cookies serverhash and client_xhr-polling; a request that carries the cookie back
     * from the same origin, IP, agent and tab confirms its client. The answer is "1" once
     * confirmed, else "0".
     */
    private void approveClient()
    {
        String tab = uri.substring(uri.indexOf(RequestRouter.cookiePath) + RequestRouter.cookiePath.length());
        int end = tab.indexOf('/');
        if (end >= 0) {
            tab = tab.substring(0, end);
        }
        String origin = ((HttpPipeline) ctx.getPipeline()).origin;
        String ip = WebSocketUtil.getClientIp(request);
        String ua = request.headers().get("User-Agent");
        if (ua == null) {
            ua = "";
        }
        XhrClient client = null;
        String cookies = request.headers().get("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                c = c.trim();
                if (c.startsWith("client_xhr-polling=")) {
                    client = RequestRouter.xhrClients.get(c.substring(19).trim());
                }
            }
        }
        HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        if (client != null && client.isValid() && client.getTabId().equals(tab) && WebSocketUtil.checkOriginEquals(client.getOrigin(), origin)
                && WebSocketUtil.checkHeaderFlag(ip, client.getClientIp()) && WebSocketUtil.matchesIfEnabled(client.getUserAgent(), ua)) {
            client.confirm();
            client.touch();
        } else {
            String value = WebSocketUtil.generateRandomToken();
            client = new XhrClient(RequestRouter.nextTabId(), origin, ip, ua, tab);
            RequestRouter.xhrClients.put(value, client);
            RequestRouter.xhrClientsById.put(client.getId(), client);
            String hash;
            synchronized (HeartbeatTaskPol.hashes) {
                hash = HeartbeatTaskPol.hashes[0];
            }
            res.headers().add("Set-Cookie", "serverhash=" + hash + "; Path=/");
            res.headers().add("Set-Cookie", "client_xhr-polling=" + value + "; Path=/");
        }
        sendText(res, client.isConfirmed() ? "1" : "0");
    }

    /**
     * The browser tab of a websocket session, named as the segment after the socket path
     * ("/socket.io/websocket/<tab>"); "" when none is given. Upload and list requests name it.
     */
    private String socketTab()
    {
        String[] paths = { RequestRouter.websocketPath, RequestRouter.flashsocketPath, RequestRouter.websocketPathCw, RequestRouter.flashsocketPathCw };
        for (String p : paths) {
            int at = uri.indexOf(p + "/");
            if (at >= 0) {
                String tab = uri.substring(at + p.length() + 1);
                int end = tab.indexOf('/');
                if (end >= 0) {
                    tab = tab.substring(0, end);
                }
                end = tab.indexOf('?');
                return (end >= 0) ? tab.substring(0, end) : tab;
            }
        }
        return "";
    }
}
