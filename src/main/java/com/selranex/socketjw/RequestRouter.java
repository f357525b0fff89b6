/*
 * Routes inbound Netty messages on an HTTP/WebSocket channel. WebSocket text frames and their
 * continuation fragments go to the Session attached to the context. HTTP requests under the socket
 * path are handled here by route (xhr-polling, COMPAT, CURPAT, uploads, CLI, LPW, default); other
 * requests rewire the pipeline so their raw bytes flow to an HttpForwardHandler, and HTTP chunks
 * are buffered or passed to that forwarder. All routing state is static: path strings built from
 * the socket path, ConcurrentHashMaps of sessions and clients, and three heartbeat tasks, all
 * created or started by initialize(), which must run before any routing because the maps stay null
 * until then. closeSession and closeChannel are the shared teardown paths, and channelClosed
 * releases session contexts, wakes waiters and cancels pending uploads.
 */
package com.selranex.socketjw;

import com.enzip;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLException;

import app.mcs.KeyboardLayout;
import app.mcs.KeyboardLayoutIds;
import com.Log;
import com.selranex.socketjw.codec.Base64;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineException;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.CharsetUtil;
import org.town.penc;

/**
 * Serves both as the upstream handler in each channel pipeline and as a ConnectionHook, whose stop
 * and handleStateChange are implemented at the end of the class.
 */
public class RequestRouter extends SimpleChannelUpstreamHandler implements ConnectionHook
{
    /**
     * Holds one penc per available processor, filled by the static block below; nextWorkerIndex
     * hands out indexes into this array in turn.
     */
    public static penc[] workers = null;
    private static volatile int workerIndex = 0;
    /**
     * Overwritten by the static initializer with the processor count; the value 1 is only visible
     * before that block has run.
     */
    private static int coreCount = 1;

    /**
     * The three heartbeat tasks are shared by all router instances. initialize starts one thread
     * for each, and stopHeartbeats stops all three.
     */
    private final static HeartbeatTask heartbeatTask = new HeartbeatTask();
    private final static HeartbeatTaskPol heartbeatTaskPol = new HeartbeatTaskPol();
    private final static HeartbeatTaskChannelOpen heartbeatTaskChannelOpen = new HeartbeatTaskChannelOpen();
    
    static
    {
        // create the array first, then populate
        workers = new penc[coreCount = Runtime.getRuntime().availableProcessors()];
        for( int c=0; c < coreCount; c++ )
        {
            RequestRouter.workers[c] = new penc( 2 );
        }
    }
    
    /**
     * Per-instance lock used only by stopHeartbeats. The tasks it stops are static, so stopping
     * them through one instance stops them for every instance.
     */
    private Object instanceLock = new Object();

    /**
     * Returns the live map rather than a copy, and returns null until initialize has run; the same
     * holds for the two getters below.
     */
    public static ConcurrentHashMap<String, WebSocketSession> getWebSocketSessions(){
    	return webSocketSessions;
    }
    
    public static ConcurrentHashMap<String, PollingSession> getPollingSessions(){
    	return pollingSessions;
    }

    public static ConcurrentHashMap<String, Object[]> getPendingPayloads(){
        return pendingPayloads;
    }

    static Object channelLock = new Object();
    protected static Object sessionLock = new Object();

    /**
     * Registry from which closeSession removes sessions that report themselves as registered.
     */
    static SessionRegistry sessionRegistry = new DefaultSessionRegistry();

    /**
     * Length of "/" + socketPath + "/". For example, a socket path "abc" gives "/abc/" and a value
     * of 5. setServerName recomputes it.
     */
    protected static int prefixLength = new StringBuilder("/").append(NSIOServer.socketPath).append("/").toString().length();

    /**
     * Each route string is "/" + socketPath + a fixed segment. routeHttpRequest matches these with
     * indexOf or contains, so a route can appear anywhere in the URI, not only at its start.
     * Routes that end in "/" also need a following segment to match.
     */
    protected static String cliPath = new StringBuilder("/").append(NSIOServer.socketPath).append("/CLI").toString();
    protected static String silPath = new StringBuilder("/").append(NSIOServer.socketPath).append("/SIL").toString();
    protected static String jwnPath = new StringBuilder("/").append(NSIOServer.socketPath).append("/JWN").toString();
    protected static String jwgPath = new StringBuilder("/").append(NSIOServer.socketPath).append("/JWG").toString();
    protected static String subPath = new StringBuilder("/").append(NSIOServer.socketPath).append("/SUB").toString();
    protected static String zipPath = new StringBuilder("/").append(NSIOServer.socketPath).append("/ZIP/").toString();
    protected static String lpwPath = new StringBuilder("/").append(NSIOServer.socketPath).append("/LPW").toString();
    protected static String imagePath = new StringBuilder("/").append(NSIOServer.socketPath).append("/IMAGE").toString();
    protected static String cookiePath = new StringBuilder("/").append(NSIOServer.socketPath).append("/COOKIE/").toString();
    protected static String authPath = new StringBuilder("/").append(NSIOServer.socketPath).append("/AUTH/").toString();
    private static String compatPath = new StringBuilder("/").append(NSIOServer.socketPath).append("/COMPAT").toString();
    private static String curpatPath = new StringBuilder("/").append(NSIOServer.socketPath).append("/CURPAT").toString();
    protected static String uploadsPath = new StringBuilder("/").append(NSIOServer.socketPath).append("/uploads/").toString();
    protected static String srvPath = new StringBuilder("/").append(NSIOServer.socketPath).append("/SRV/").toString();
    protected static String dltPath = new StringBuilder("/").append(NSIOServer.socketPath).append("/DLT/").toString();

    /**
     * The websocket and flashsocket paths also exist in a second form built from socketPathPair
     * (the Cw fields). setServerName rebuilds those from socketPathPair, not from its own
     * argument.
     */
    protected static String websocketPath = new StringBuilder("/").append(NSIOServer.socketPath).append("/websocket").toString();
    public static String flashsocketPath = new StringBuilder("/").append(NSIOServer.socketPath).append("/flashsocket").toString();
    private static String xhrPollingSuffix = new StringBuilder("/").append(NSIOServer.socketPath).append("/xhr-polling").toString();
    protected static String websocketPathCw = new StringBuilder("/").append(NSIOServer.socketPathPair).append("/websocket").toString();
    protected static String flashsocketPathCw = new StringBuilder("/").append(NSIOServer.socketPathPair).append("/flashsocket").toString();

    static
    {
        new StringBuilder("/").append(NSIOServer.socketPathPair).append("/xhr-polling");
    }

    /**
     * Accumulates W.setPreloadMenu(...) script calls, one per PNG, which initialize builds from
     * the imgs and imgs/des folders. keyPreloadScript holds the calls for imgs/key.
     */
    public static String menuPreloadScript = "";
    public static String keyPreloadScript = "";
    /**
     * Also serves as initialize's done flag: initialize returns at once when this map is non-null.
     */
    public static ConcurrentHashMap<String, KeyboardLayout> localeCache = null;
    protected static ConcurrentHashMap<String, ActiveChannel> activeChannels = null;
    /**
     * The session and client maps are created by initialize. Until then they are null, so lookups
     * in routeHttpRequest or removals in closeSession would throw NullPointerException.
     */
    protected static ConcurrentHashMap<Session, String> sessionKeys = null;
    protected static ConcurrentHashMap<String, Integer> sessionIndexes = null;
    protected static ConcurrentHashMap<String, WebSocketSession> webSocketSessions = null;
    protected static ConcurrentHashMap<String, PollingSession> pollingSessions = null;
    protected static ConcurrentHashMap<String, Session> sessionsByKey = null;
    protected static ConcurrentHashMap<String, XhrClient> xhrClients = null;
    protected static ConcurrentHashMap<String, XhrClient> xhrClientsById = null;
    private static ConcurrentHashMap<String, Object[]> pendingPayloads = null;
    /**
     * Starts at 150, so the first id that nextTabId hands out is "151".
     */
    private static volatile int tabCounter = 150;
    private static final Object tabLock = new Object();
    private static final Object initLock = new Object();
    private static final Object workerLock = new Object();
    private static final Object pathLock = new Object();
    private static String updateLog = "";
    private static String updatingVersion = "";

    /**
     * Increments the counter under tabLock and resets it to 150 once it passes 2147483000, which
     * is below Integer.MAX_VALUE (2147483647), so ++ cannot overflow. For example, at 2147483001
     * the counter resets and the call returns "151".
     */
    public static String nextTabId() {
        int value;
        synchronized (tabLock) {
            if (tabCounter > 2147483000) {
                tabCounter = 150;
            }
            value = ++tabCounter;
        }
        return String.valueOf(value);
    }

    /**
     * Returns the current index and advances it, wrapping to 0 at coreCount. With 4 cores,
     * successive calls return 0, 1, 2, 3, 0. The lock makes the read and the advance one step,
     * which volatile alone would not.
     */
    public static int nextWorkerIndex() {
        synchronized (workerLock) {
            int i = workerIndex;
            ++workerIndex;
            if (workerIndex == coreCount) {
                workerIndex = 0;
            }
            return i;
        }
    }

    /**
     * Splits g into words on runs of spaces. A first pass counts the words to size the array, and
     * a second pass appends characters to the current word. Example: "  ab  cd e" becomes ["ab",
     * "cd", "e"]. An empty or all-space g makes charAt throw StringIndexOutOfBoundsException.
     */
    public static String[] splitBySpaces(String g, char midChar) {
        // Leading spaces are removed first because the counting loop only counts a space that
        // follows a non-space character.
        while(g.charAt(0) == ' ') {
            g = g.substring(1);
        }
        int pos = 0;
        int gLen = g.length();
        int si = 0;
        for(int y=0;y<gLen;y++) {
           // Counts each space that ends a word. A trailing space also counts, so "ab " yields
           // ["ab", ""] with an empty last element.
           if(g.charAt(y) == ' ' && y != 0 && g.charAt(y - 1) != ' ') {
               si++;
           }
        }
        
        String[] fg = new String[si + 1];
        for(int y=0;y<si+1;y++) {
            // Every slot starts as "" so that the appends below never concatenate onto null.
            if(fg[y] == null) {
                fg[y] = "";
            }
        }
        int fGLen = fg.length;
        for(int y=0;y<gLen;y++) {
           if(g.charAt(y) == ' ') {
               // The word index moves only when the space is followed by a non-space, so a run of
               // spaces advances it once. A space at the very end never advances it.
               if(y + 1 != gLen && g.charAt(y + 1) != ' ') {
                 pos++;
                 if(pos == fGLen) {
                     return fg;
                 }
               }
           }
           else {
             fg[pos] = fg[pos] + g.charAt(y);
           }
        }
        
        return fg;
    }

    /**
     * Rebuilds every route string from sn under pathLock. The lock only orders concurrent
     * setServerName calls; routeHttpRequest reads these fields without taking it.
     */
    public static void setServerName(String sn) {
        synchronized (pathLock) {
            prefixLength = new StringBuilder("/").append(sn).append("/").toString().length();
            cliPath = new StringBuilder("/").append(sn).append("/CLI").toString();
            silPath = new StringBuilder("/").append(sn).append("/SIL").toString();
            jwnPath = new StringBuilder("/").append(sn).append("/JWN").toString();
            jwgPath = new StringBuilder("/").append(sn).append("/JWG").toString();
            subPath = new StringBuilder("/").append(sn).append("/SUB").toString();
            zipPath = new StringBuilder("/").append(sn).append("/ZIP/").toString();
            lpwPath = new StringBuilder("/").append(sn).append("/LPW").toString();
            imagePath = new StringBuilder("/").append(sn).append("/IMAGE").toString();
            cookiePath = new StringBuilder("/").append(sn).append("/COOKIE/").toString();
            authPath = new StringBuilder("/").append(sn).append("/AUTH/").toString();
            compatPath = new StringBuilder("/").append(sn).append("/COMPAT").toString();
            curpatPath = new StringBuilder("/").append(sn).append("/CURPAT").toString();
            uploadsPath = new StringBuilder("/").append(sn).append("/uploads/").toString();
            srvPath = new StringBuilder("/").append(sn).append("/SRV/").toString();
            dltPath = new StringBuilder("/").append(sn).append("/DLT/").toString();
            xhrPollingSuffix = new StringBuilder("/").append(sn).append("/xhr-polling").toString();
            websocketPath = new StringBuilder("/").append(sn).append("/websocket").toString();
            flashsocketPath = new StringBuilder("/").append(sn).append("/flashsocket").toString();
            
            new StringBuilder("/").append(NSIOServer.socketPathPair).append("/xhr-polling");
            websocketPathCw = new StringBuilder("/").append(NSIOServer.socketPathPair).append("/websocket").toString();
            flashsocketPathCw = new StringBuilder("/").append(NSIOServer.socketPathPair).append("/flashsocket").toString();

        }
    }

    /**
     * Reads the whole file with a single read call into an array sized from file.length(). On any
     * exception it logs and returns null, and that null is what the base64 encoder in initialize
     * then receives.
     */
    private static byte[] readFileBytes(File file)
    {
        byte[] buffer = null;
        try {
           FileInputStream x = new FileInputStream(file);
           try {
               buffer = new byte[(int)file.length()];
               x.read(buffer);
           } finally {
               x.close();
           }
        }
        catch(Exception exc) {
           Log.print("Error file: "+exc.getMessage());
        }
        return buffer;
     }

    /**
     * Runs a SessionLauncher for the session on a new thread at priority 10 (Thread.MAX_PRIORITY)
     * and returns without waiting. A failure to create or start the thread is only logged.
     */
    protected static void startRdpThread(Session session, final String[] hend, final String username, final String shellAppPath)
    {
        try
        {
            Thread thread = new Thread(new SessionLauncher(session,hend,username, shellAppPath),"dev@mail.example startNewRdp Thread");
            thread.setPriority(10);
            thread.start();
        }
        catch (Throwable ex)
        {
            Log.print("Thread error: " + ex.getMessage());
        }
    }

    public static void initialize() {
        synchronized(initLock) {
            if (localeCache != null) {
                return;
            }

            // Sets the concurrency level for the large maps to the core count minus 2, with a
            // minimum of 4. For example, 8 cores give 6 and 2 cores give 4.
            int limit = coreCount - 2;
            if (limit < 4) {
                limit = 4;
            }

            localeCache = new ConcurrentHashMap<String, KeyboardLayout>(200, 0.75F, limit);
            activeChannels = new ConcurrentHashMap<String, ActiveChannel>();
            sessionKeys = new ConcurrentHashMap<Session, String>();
            sessionIndexes = new ConcurrentHashMap<String, Integer>(1000, 0.75F, limit);
            sessionsByKey = new ConcurrentHashMap<String, Session>(2000, 0.75F, limit);
            xhrClients = new ConcurrentHashMap<String, XhrClient>(2000, 0.75F, limit);
            xhrClientsById = new ConcurrentHashMap<String, XhrClient>(2000, 0.75F, limit);
            pendingPayloads = new ConcurrentHashMap<String, Object[]>(2000, 0.75F, limit);
            webSocketSessions = new ConcurrentHashMap<String, WebSocketSession>(1000, 0.75F, limit);
            pollingSessions = new ConcurrentHashMap<String, PollingSession>(1000, 0.75F, limit);
            // The heartbeat threads are started only after every shared map has been assigned.
            new Thread(heartbeatTask, "dev@mail.example HeartbeatTask thread").start();
            new Thread(heartbeatTaskPol, "dev@mail.example HeartbeatTaskPol thread").start();
            new Thread(heartbeatTaskChannelOpen, "dev@mail.example HeartbeatTaskChannelOpen thread").start();
            Log.print("Available cores: " + coreCount);
            KeyboardLayoutIds.load();

            String fs = NSIOServer.fileSeparator;
            // Looks up where this class was loaded from. When that location is a jar, the entries
            // under keymaps/locales/ and software/ are scanned below; any other location skips all
            // unpacking.
            String clPath = RequestRouter.class.getName().replace(".", "/") + ".class";
            URL url = RequestRouter.class.getClassLoader().getResource(clPath);
            String ptLoad = "keymaps/locales/";
            String pth = "software/";
            int pthLen = "software/".length();
            // root is baseDir/fallbackSubdir/ with doubled separators collapsed. It is the
            // destination for unpacked client files and for alllang.js.
            String root = NSIOServer.getBaseDir() + fs + NSIOServer.fallbackSubdir + fs;
            root = WebSocketUtil.replaceAll2(root, "//", fs);
            root = WebSocketUtil.replaceAll2(root, "\\\\", fs);
            if (url.getProtocol().equals("jar")) {
                // A jar URL path has the form file:<jar path>!/<entry>. substring(5, indexOf("!"))
                // strips the "file:" prefix and the entry part. The result is URL-decoded so that
                // escapes such as %20 map back to the real file name.
                String f = url.getPath().substring(5, url.getPath().indexOf("!"));
                JarFile jf = null;

                // If the jar cannot be opened, jf stays null and all jar-based unpacking and
                // language output below are skipped.
                try {
                    jf = new JarFile(URLDecoder.decode(f, "UTF-8"));
                } catch (Exception ex) {
                }

                if (jf != null) {
                    Enumeration<JarEntry> e = jf.entries();
                    Set<String> foundKeys = new HashSet<String>();
                    Set<String> clientFiles = new HashSet<String>();

                    while(e.hasMoreElements()) {
                        String rl = e.nextElement().getName();
                        // For a locale entry, only the first path segment below keymaps/locales/
                        // is kept. "keymaps/locales/de.klc" gives "de.klc", while an entry inside
                        // a sub-folder gives the folder name. The set removes duplicates.
                        if (rl.startsWith(ptLoad) && !rl.endsWith("/")) {
                            rl = rl.substring(ptLoad.length());
                            int nxt = rl.indexOf("/");
                            if (nxt >= 0) {
                                rl = rl.substring(0, nxt);
                            }

                            foundKeys.add(rl);
                            continue;
                        }
                        // Entries under software/ are kept relative to that folder; for example,
                        // "software/html5/jquery.js" becomes "html5/jquery.js". Directory entries
                        // are skipped.
                        if (rl.startsWith(pth) && !rl.endsWith("/")) {
                            try {
                                rl = rl.substring(pthLen);
                                if (rl.length() > 0) {
                                    clientFiles.add(rl);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }

                    KeyboardLayoutIds.load();
                    Map<String, String> layMapHex = new HashMap<String, String>();
                    String[] foundKeysFi = foundKeys.toArray(new String[foundKeys.size()]);
                    Arrays.sort(foundKeysFi);

                    for(int i = 0; i < foundKeysFi.length; ++i) {
                        // Only .klc names not already in localeCache are considered. The
                        // 4-character extension is cut off to get the layout name, its hex id is
                        // looked up in KeyboardLayoutIds.ids, and a found value is stored as a
                        // decimal string.
                        if (foundKeysFi[i].endsWith(".klc") && !localeCache.containsKey(foundKeysFi[i].substring(0, foundKeysFi[i].length() - 4))) {
                            String hexStr = (new KeyboardLayout(foundKeysFi[i].substring(0, foundKeysFi[i].length() - 4))).getHexId();

                            try {
                                Long lan = KeyboardLayoutIds.ids.get(hexStr);
                                if (lan != null) {
                                    long d = lan;
                                    layMapHex.put(hexStr, d+"");
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }

                    String[] cFiles = clientFiles.toArray(new String[clientFiles.size()]);
                    Arrays.sort(cFiles);
                    // true unless the deployed client script already carries this server version
                    boolean dam = true;

                    // Only the first file whose name ends in jwweb.core.js is examined. The loop
                    // breaks after that file whether or not a version was found in it.
                    for(int ic = 0; ic < cFiles.length; ic++) {
                        if (!cFiles[ic].endsWith("jwweb.core.js")) {
                            continue;
                        }
                        // Reads the copy already deployed on disk, not the one in the jar. Only
                        // its first 100 characters are searched, first for "var myver" and then
                        // for "W.myver".
                        String hexStr = WebSocketUtil.readFile(root + WebSocketUtil.replaceAll2(cFiles[ic], "/", fs));
                        if (hexStr.length() > 0) {
                            String apat1 = "var myver";
                            String apat2 = hexStr;
                            if (hexStr.length() > 100) {
                                apat2 = hexStr.substring(0, 100);
                            }

                            int hl = apat2.indexOf(apat1);
                            if (hl == -1) {
                                apat1 = "W.myver";
                                hl = apat2.indexOf(apat1);
                            }

                            if (hl >= 0) {
                                // The version text starts right after the marker, and leading
                                // spaces, '=' and quotes are stripped. So `var myver = "x1.2";
                                // var` leaves `x1.2"; var` for the checks below.
                                String ver = hexStr.substring(hl + apat1.length());

                                while(ver.startsWith(" ") || ver.startsWith("=") || ver.startsWith("\"") || ver.startsWith("'")) {
                                    ver = ver.substring(1);
                                }

                                // A deployed version that starts with the server's own version
                                // prefix clears dam. Rewriting is then limited to the listed core
                                // files whose size differs from the jar copy, plus files that are
                                // missing.
                                if (ver.startsWith("v6.48")) {
                                    dam = false;
                                } else {
                                    // Any other version is cut to at most 10 characters, then at
                                    // the first ';', then trimmed of trailing spaces and quotes.
                                    // `x1.2"; var` gives `x1.2`, which is stored in
                                    // updatingVersion for the update log.
                                    int cut = 10;
                                    if (ver.length() < 10) {
                                        cut = ver.length();
                                    }

                                    String shortVer = ver.substring(0, cut);
                                    int sf = shortVer.indexOf(";");
                                    if (sf >= 0) {
                                        shortVer = shortVer.substring(0, sf);
                                    }

                                    while(shortVer.endsWith(" ") || shortVer.endsWith("\"") || shortVer.endsWith("'") || shortVer.endsWith(" ")) {
                                        shortVer = shortVer.substring(0, shortVer.length() - 1);
                                    }

                                    updatingVersion = shortVer;
                                }
                            }
                        }
                        break;
                    }

                    // Writes each client file when dam is true, when the target file is missing,
                    // or when the file is one of the listed core files and its size differs from
                    // its jar copy.
                    for(int ic = 0; ic < cFiles.length; ++ic) {
                        boolean overwriteThis = false;

                        // The upload and list views (html5/own/) go where UploadListHandler reads them: the temp folder.
                        String fn = (cFiles[ic].startsWith("html5/own/") ? WebSocketUtil.replaceAll2(NSIOServer.tempDir + fs + NSIOServer.fallbackSubdir + fs, fs + fs, fs) : root) + WebSocketUtil.replaceAll2(cFiles[ic], "/", fs);
                        File fx = new File(fn);
                        // File.length() is 0 for a missing file, so currFileSize is only compared
                        // when fx.exists() also holds.
                        long currFileSize = fx.length();
                        if (!dam && fx.exists() && (cFiles[ic].equals("html5.html") || cFiles[ic].equals("language.html") || cFiles[ic].equals("shortcuts.html") || cFiles[ic].endsWith("/server.au3")
                                || cFiles[ic].endsWith("/client.au3") || cFiles[ic].endsWith("/faq.html") || cFiles[ic].endsWith("/help.html") || cFiles[ic].endsWith("/jquery.js")
                                || cFiles[ic].endsWith("/jwweb.core.js")
                                || cFiles[ic].endsWith("/stop.png") || cFiles[ic].endsWith("/socket.io.js"))) {
                            // resourceLength returns 0 when the resource is not found, so only a
                            // positive size that differs from the disk copy marks the file for
                            // overwriting.
                            long jarFileLen = resourceLength(pth + cFiles[ic]);
                            if (jarFileLen > 0L && jarFileLen != currFileSize) {
                                overwriteThis = true;
                                Log.print(cFiles[ic] + " file mismatch " + jarFileLen + "<>" + currFileSize);
                            }
                        }

                        if (dam || !fx.exists() || overwriteThis) {
                            // Parent folders are created before writing, so nested client paths
                            // such as html5/imgs/... can be written on a fresh install.
                            int lis = fn.lastIndexOf(fs);
                            String dirEntry;
                            if (lis >= 0) {
                                dirEntry = fn.substring(0, lis);
                                if (dirEntry.length() > 0) {
                                    NSIOServer.ensureDirectory(dirEntry);
                                }
                            }

                            ByteArrayOutputStream nout = readResource(pth + cFiles[ic]);
                            if (nout != null) {
                                // Tries the write up to three times. The loop body is empty, and
                                // the condition calls writeUpdateFile first, so it stops at the
                                // first success or after the call made when ir is 2.
                                for (int ir = 0; !writeUpdateFile(fn, nout, true) && ir < 2; ir++) {
                                }
                            }
                        }
                    }

                    try {
                        // The TreeMap writes the languages in hex-id order, and the trailing ", "
                        // is removed before the array is closed. Two entries give "var
                        // ALL_LANGUAGES = [ [ 'a', '1' ], [ 'b', '2' ] ];", and no entries give
                        // "var ALL_LANGUAGES = [  ];".
                        Map<String, String> treeMap = new TreeMap<String, String>(layMapHex);
                        String dataJs = "var ALL_LANGUAGES = [ ";
                        for (Map.Entry<String, String> pairs2 : treeMap.entrySet()) {
                            dataJs = dataJs + "[ '" + pairs2.getKey() + "', '" + pairs2.getValue() + "' ], ";
                        }

                        if (dataJs.endsWith(", ")) {
                            dataJs = dataJs.substring(0, dataJs.length() - 2);
                        }

                        dataJs = dataJs + " ];";
                        writeFile(root + "html5" + fs + "alllang.js", dataJs.getBytes("UTF-8"), true);
                    } catch (Exception ex) {
                    }

                    // The jar is closed only on this path, and any failure while closing is
                    // ignored.
                    try {
                        jf.close();
                    } catch (Exception ex) {
                    }
                }
            }

            // When enzip reports non-empty text and has data, those bytes are written to
            // html5/jws.js with the same three-attempt loop used for the client files.
            if (enzip.getText().length() > 0 && enzip.data != null) {
                for (int ir2 = 0; !writeFile(root + "html5" + fs + "jws.js", enzip.data.array(), true) && ir2 < 2; ir2++) {
                }
            }

            // The cursorImages slots 0 and 1 are filled from nicemouse.png and nicemouse_e.png
            // under imgs/key before the image folders are scanned.
            String imgDir = NSIOServer.getBaseDir() + NSIOServer.fileSeparator + NSIOServer.fallbackSubdir + NSIOServer.fileSeparator + "html5" + NSIOServer.fileSeparator + "imgs";
            NSIOServer.cursorImages[0] = NSIOServer.splitImageTiles("nicemouse.png", imgDir + NSIOServer.fileSeparator + "key", "parts", false);
            NSIOServer.cursorImages[1] = NSIOServer.splitImageTiles("nicemouse_e.png", imgDir + NSIOServer.fileSeparator + "key", "parts", false);
            File dir = new File(imgDir);
            String[] files;
            if (dir.exists() && dir.isDirectory() && (files = dir.list()) != null) {
                String sep = NSIOServer.fileSeparator;

                // Each .png becomes one preload call that carries its name without the extension,
                // its base64 bytes and its size. For a 16x16 a.png this gives
                // W.setPreloadMenu('html5/imgs/a','<base64>','16','16');. An image that ImageIO
                // cannot read keeps width and height 0 but is still embedded.
                for(int fi = 0; fi < files.length; ++fi) {
                    if (files[fi].endsWith(".png")) {
                        File aimg = new File(imgDir + sep + files[fi]);
                        int wid = 0;
                        int hei = 0;

                        try {
                            BufferedImage bimg = ImageIO.read(aimg);
                            wid = bimg.getWidth();
                            hei = bimg.getHeight();
                        } catch (Exception ex) {
                        }

                        String imgDu = Base64.encode(readFileBytes(aimg));
                        files[fi] = files[fi].substring(0, files[fi].length() - 4);
                        menuPreloadScript = menuPreloadScript + "W.setPreloadMenu('html5/imgs/" + files[fi] + "','" + imgDu + "','" + wid + "','" + hei + "');";
                    }
                }
            }

            // Key images go into keyPreloadScript under html5/imgs/key/, kept separate from the
            // menu images.
            String keyDir = imgDir + NSIOServer.fileSeparator + "key";
            dir = new File(keyDir);
            if (dir.exists() && dir.isDirectory() && (files = dir.list()) != null) {
                String sep = NSIOServer.fileSeparator;

                for(int fi = 0; fi < files.length; ++fi) {
                    if (files[fi].endsWith(".png")) {
                        File aimg = new File(keyDir + sep + files[fi]);
                        int wid = 0;
                        int hei = 0;

                        try {
                            BufferedImage bimg = ImageIO.read(aimg);
                            wid = bimg.getWidth();
                            hei = bimg.getHeight();
                        } catch (Exception ex) {
                        }

                        String imgDu = Base64.encode(readFileBytes(aimg));
                        files[fi] = files[fi].substring(0, files[fi].length() - 4);
                        keyPreloadScript = keyPreloadScript + "W.setPreloadMenu('html5/imgs/key/" + files[fi] + "','" + imgDu + "','" + wid + "','" + hei + "');";
                    }
                }
            }

            // The des folder appends to menuPreloadScript after the top-level imgs entries, so
            // those calls come later in the script.
            String desDir = imgDir + NSIOServer.fileSeparator + "des";
            dir = new File(desDir);
            if (dir.exists() && dir.isDirectory() && (files = dir.list()) != null) {
                String sep = NSIOServer.fileSeparator;

                for(int fi = 0; fi < files.length; ++fi) {
                    if (files[fi].endsWith(".png")) {
                        File aimg = new File(desDir + sep + files[fi]);
                        int wid = 0;
                        int hei = 0;

                        try {
                            BufferedImage bimg = ImageIO.read(aimg);
                            wid = bimg.getWidth();
                            hei = bimg.getHeight();
                        } catch (Exception ex) {
                        }

                        String imgDu = Base64.encode(readFileBytes(aimg));
                        files[fi] = files[fi].substring(0, files[fi].length() - 4);
                        menuPreloadScript = menuPreloadScript + "W.setPreloadMenu('html5/imgs/des/" + files[fi] + "','" + imgDu + "','" + wid + "','" + hei + "');";
                    }
                }
            }

            // Asks the JVM to collect garbage and run finalizers once the strings and buffers
            // built above are no longer referenced.
            System.gc();
            System.runFinalization();
        }
    }

    /**
     * Returns the stream's available() count for a class-path resource, or 0 when the resource is
     * absent. A "/" is prefixed so the lookup starts at the class-path root rather than in this
     * class's package.
     */
    private static long resourceLength(String resource) {
        if (!resource.startsWith("/")) {
            resource = new StringBuilder("/").append(resource).toString();
        }

        InputStream in = RequestRouter.class.getResourceAsStream(resource);
        long len = 0L;
        if (in == null) {
            return 0L;
        } else {
            try {
                len = (long)in.available();
                in.close();
            } catch (Exception ex) {
            }

            return len;
        }
    }

    /**
     * Copies a class-path resource into memory in 16 KB reads. It returns null when the resource
     * is absent or a read fails, and the caller treats null as nothing to write.
     */
    public static ByteArrayOutputStream readResource(String resource) {
        if (!resource.startsWith("/")) {
            resource = new StringBuilder("/").append(resource).toString();
        }

        InputStream in = RequestRouter.class.getResourceAsStream(resource);
        if (in == null) {
            return null;
        } else {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int read;
                while((read = in.read(buf, 0, 16384)) != -1) {
                    out.write(buf, 0, read);
                }

                out.flush();
                in.close();
                return out;
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * Writes contents to path, replacing any existing file, and returns true on success; the
     * caller retries when it gets false. FileOutputStream fails if the parent folder does not
     * exist.
     */
    private static boolean writeFile(String path, byte[] contents, boolean overwrite) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(contents.length);

        try {
            out.write(contents, 0, contents.length);
            new File(path);
            OutputStream outStream = new FileOutputStream(path);
            try {
                out.writeTo(outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Performs the same write as writeFile but from an in-memory stream, and each success appends
     * the path to updateLog. The first success also starts the log with the server version line
     * and, if one was found, the deployed version being replaced.
     */
    private static boolean writeUpdateFile(String path, ByteArrayOutputStream contents, boolean overwrite) {
        try {
            new File(path);
            OutputStream outStream = new FileOutputStream(path);
            try {
                contents.writeTo(outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }
            if (updateLog.length() <= 0) {
            	updateLog = "Server version: v6.48\r\n";
            	if(updatingVersion.length() > 0) {
            		updateLog = updateLog + "Version being updated: " + updatingVersion + "\r\n";
            	}
            }

            updateLog = updateLog + "Update file: " + path + "\r\n";
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        Session sess = null;
        // The switch methods set a ChannelState attachment on this context when they take this
        // handler out of the pipeline. Any event that still arrives here afterwards is dropped.
        if (ctx.getAttachment() != null && ctx.getAttachment() instanceof ChannelState) {
            return;
        }
        Object msg = e.getMessage();
        
        if (msg instanceof WebSocketFrame) {
            WebSocketFrame frame = (WebSocketFrame)msg;
            ChannelHandlerContext co = ctx;

            if (frame instanceof TextWebSocketFrame) {
            	// Text frames need a WebSocketSession already attached to the context. Without
            	// one, the channel attachment is cleared and the channel is closed.
            	sess = (Session)co.getAttachment();
            	if(sess == null || !(sess instanceof WebSocketSession)) {
            	   Log.print("Unknown websocket client type: " + sess);
              	   co.getChannel().setAttachment(null);
                   closeChannel(co.getChannel());
                   return;
                }
                
                // A complete frame is delivered at once. The first fragment of a longer message is
                // copied into pendingFrame as if it were final, and later continuation frames are
                // appended to it.
                if(frame.isFinalFragment()) {
                  sess.handleMessage(((TextWebSocketFrame) frame).getText());
                }
                else {
                  ((WebSocketSession)sess).discardFragments = false;
                  ((WebSocketSession)sess).pendingFrame = new TextWebSocketFrame(true, frame.getRsv(), frame.getBinaryData());
                }
            } else if (frame instanceof CloseWebSocketFrame) {
               // websocketCloseReaction sets how a Close frame is handled. A value of 0 or less
               // ignores the frame and 1 always closes. A larger value closes only when the
               // session is closing, finished, or no longer has a running polling state.
               if(NSIOServer.websocketCloseReaction <= 0) {
            	   Log.print("Got CloseWebSocketFrame but ignored: " + co.getAttachment());
                   return;
               }
               
               if(NSIOServer.websocketCloseReaction == 1 || co.getAttachment() == null || !(co.getAttachment() instanceof Session)) {
            	   Log.print("Got non conditional CloseWebSocketFrame: " + co.getAttachment());
                   closeChannel(co.getChannel());
                   return;
               }
               
               sess = (Session)co.getAttachment();
               PollingState pst = null;
               // A failure in getPollingState is swallowed and leaves pst null, so the frame falls
               // through to closing the channel.
               try { pst = sess.getPollingState();}catch(Exception ex) {}
               if(!sess.isClosing() && !sess.isFinished() && pst != null && pst.isRunning()) {
                   Log.print("Got CloseWebSocketFrame but ignored: " + co.getAttachment());
            	   return;
               }
               Log.print("Got CloseWebSocketFrame on close: " + sess.isClosing() + ":" + sess.isFinished() + ((pst != null) ? (":" + pst.isRunning()):"") + " > " + co.getAttachment());
               closeChannel(co.getChannel());
            } else if (frame instanceof PingWebSocketFrame) {
                // A Ping is answered with a Pong that carries the same payload, as RFC 6455
                // requires.
                co.getChannel().write(new PongWebSocketFrame(frame.getBinaryData()));
            } else if (frame instanceof ContinuationWebSocketFrame) {
            	sess = (Session)co.getAttachment();
            	if(sess == null || !(sess instanceof WebSocketSession)) {
            		Log.print("WebSocket client fragment not found: " + frame);
            		closeChannel(co.getChannel());
            		return;
            	}
            	
            	// Continuation frames are appended only to a pending text frame. If nothing is
            	// pending, the frame is just logged.
            	WebSocketSession wss = (WebSocketSession)sess;
            	WebSocketFrame pending = wss.pendingFrame;
            	if(pending != null && pending instanceof TextWebSocketFrame) {
            		// After an oversize message, the remaining fragments are dropped until the
            		// final one arrives; that final fragment clears the discard flag and
            		// pendingFrame without delivering anything.
            		if(wss.discardFragments) {
                		if(frame.isFinalFragment()) {
                			wss.discardFragments = false;
                    		wss.pendingFrame = null;
                    	}
            			return;
            		}
            		ChannelBuffer old = pending.getBinaryData();
            		// With maxFrameSize set, the test old > max - new is the overflow-free form of
            		// old + new > max. For example, with a maximum of 100, 80 bytes buffered and
            		// 30 arriving, 80 > 70 holds and discarding starts.
            		if(wss.maxFrameSize > 0) {
                		if(old.readableBytes() > wss.maxFrameSize - frame.getBinaryData().readableBytes()) {
                			wss.discardFragments = true;
                    		return;
                    	}
            		}
            		// Wraps the old and new buffers into a composite without copying, so every
            		// fragment's buffer stays referenced until the message is handled.
            		pending.setBinaryData(ChannelBuffers.wrappedBuffer(new ChannelBuffer[] { old, frame.getBinaryData() }));
            		if(frame.isFinalFragment()) {
            			wss.discardFragments = false;
            			wss.pendingFrame = null;
                        sess.handleMessage(((TextWebSocketFrame) pending).getText());
                	}
            	}
            	else {
            		Log.print("Previous WebSocket client fragment was null: " + frame);
            	}
            } else if (frame instanceof BinaryWebSocketFrame) {
            	// Binary frames and unrecognised frame types close the channel.
            	Log.print("Websocket of binary type not allowed: " + frame);
        		closeChannel(co.getChannel());
        		return;
            } else {
                Log.print("Unknown Websocket frame type: " + frame);
        		closeChannel(co.getChannel());
        		return;
            }
        } else if (msg instanceof HttpRequest) {
            // An AttachmentRedirect on the channel is replaced by its target as the channel
            // attachment. atch stays set so that the "/~~" form is allowed below.
            Object con = e.getChannel().getAttachment();
            AttachmentRedirect atch = null;
            if(con instanceof AttachmentRedirect) {
            	atch = (AttachmentRedirect)con;
            	con = atch.getTarget();
            	e.getChannel().setAttachment(con);
            }
            else {
            	con = null;
            }
            // A single trailing slash is removed before the prefix tests.
            String imgRe = ((HttpRequest)msg).getUri();

            if ( imgRe.endsWith("/") ) {
            	imgRe = imgRe.substring( 0, imgRe.length() - 1 );
            }
            // A URI whose text from index 1 does not start with socketPathPrefix is routed here
            // only in one form: "/~-", or "/~~" when a redirect was attached, then a segment, then
            // "/" + socketPath + "/" or its pair. For example, "/~-ab/sock/..." matches when
            // socketPath is "sock". RDG relay paths go to RdgSession, and everything else is
            // forwarded raw.
            if(!imgRe.startsWith(NSIOServer.socketPathPrefix, 1)){
            	int imgcen = 0;
            	if(imgRe.startsWith("/~") && imgRe.length() > 2
            			&& (imgRe.charAt(2) == '-' || (atch != null && imgRe.charAt(2) == '~'))
            			&& (imgcen = imgRe.indexOf("/", 4)) >= 0
            			&& (imgRe.startsWith(new StringBuilder("/").append(NSIOServer.socketPath).append("/").toString(), imgcen)
            					|| imgRe.startsWith(new StringBuilder("/").append(NSIOServer.socketPathPair).append("/").toString(), imgcen))){
                	routeHttpRequest(ctx, msg, e);
            	}
            	else if(((HttpRequest)msg).getUri().startsWith(com.selranex.socketjw.rdgrelay.RdgSession.PATH)) {
            		com.selranex.socketjw.rdgrelay.RdgSession.accept(ctx, (HttpRequest)msg);
            	}
            	else {
            		switchToStreamHandler(ctx, e, (HttpRequest)msg);
            	}
            }
            else if(!imgRe.startsWith(NSIOServer.socketPathSuffix + "/", 8) || imgRe.charAt(7) != '.' && imgRe.charAt(7) != ','){
            	switchToStreamHandler(ctx, e, (HttpRequest)msg);
            }
            else {
                routeHttpRequest(ctx, msg, e);
            }
        } else if (msg instanceof HttpChunk) {
        	HttpChunkBuffer clientSession = null;
        	Channel chn = ctx.getChannel();
        	Object attch = chn.getAttachment();
        	// A chunk with no attachment on the channel is either passed straight to an
        	// HttpForwardHandler already in the pipeline, or starts a new HttpChunkBuffer. The
        	// lookup runs under the channel lock so the switch methods cannot change the pipeline
        	// halfway through.
        	if(attch == null) {
        		Object rr2[] = null;
        		synchronized(chn) {
            		// If the channel is already closed, it is closed again when it is still
            		// connected, and the chunk is dropped.
            		if(!chn.isOpen()) {
            			if(chn.isConnected()) {
                    		try{chn.close();} catch(Exception ex) {}
            			}
            			return;
                	}
               		ChannelPipeline cp2 = ctx.getPipeline();
               		ChannelHandler ch2 = null;
               		
            		// Scans the pipeline for an HttpForwardHandler. The first one found gets the
            		// chunk content wrapped as a raw upstream message.
            		Map<String, ChannelHandler> map2 = cp2.toMap();
                    Iterator it2 = map2.entrySet().iterator();
                    while (it2.hasNext()) {
                        Map.Entry pairs2 = (Map.Entry)it2.next();
                        String te2 = (String)pairs2.getKey();
                        ChannelHandler  tt2 = (ChannelHandler)pairs2.getValue();
                        if(tt2 instanceof HttpForwardHandler) {
                        	ch2 = tt2;
                        	HttpChunk ht2 = (HttpChunk)msg;
                            ChannelBuffer cb2 = ht2.getContent();
                            Log.print("UPLOAD ATTACHMENT on " + te2 + " error: " + cb2.readableBytes());
                            UpstreamMessageEvent me2 = new UpstreamMessageEvent(e.getChannel(), cb2, e.getRemoteAddress());
                            rr2 = new Object[]{me2, ch2};
                            break;
                        }                	
                    }
                    // When no forwarder is present, an HttpChunkBuffer is attached, so this chunk
                    // and later ones are collected by the code below.
                    if(rr2 == null) {
                      Log.print("UPLOAD ATTACHMENT IS NULL, SOMETHING WRONG!  > " + chn.isOpen());
                      clientSession = new HttpChunkBuffer(chn);
                      attch = clientSession;
                      chn.setAttachment(clientSession);
                    }
                }

                // Delivery to the forwarder happens after the synchronized block ends; only the
                // lookup and the attachment change run under the channel lock.
                if(rr2 != null) {
                   UpstreamMessageEvent ume = (UpstreamMessageEvent)rr2[0];
                   ChannelHandler cha = (ChannelHandler)rr2[1];
                   if(cha instanceof HttpForwardHandler) {
               	      ((HttpForwardHandler)cha).messageReceived(ctx, ume);
                   }
                   return;
                }
        	}
   	
        	if(attch != null) {
        		// Chunks after the first go straight into the attached HttpChunkBuffer.
        		if(attch instanceof HttpChunkBuffer) {
        			((HttpChunkBuffer)attch).offer(msg);
        			return;
        		}
        		// The first chunk after a request replaces the HttpRequest attachment with an
        		// HttpChunkBuffer. The attachment is read again inside the lock, because another
        		// thread may already have swapped it.
        		if(attch instanceof HttpRequest) {
        			synchronized(chn) {
        				Object attch2 = chn.getAttachment();
        				if(attch2 instanceof HttpRequest) {
        					clientSession = new HttpChunkBuffer(chn);
                    		clientSession.offer(msg);
                    		chn.setAttachment(clientSession);
        				}
        				else if(attch2 instanceof HttpChunkBuffer) {
        					((HttpChunkBuffer)attch2).offer(msg);
        				}
        			}
        			return;
        		}
        	}
        } else {
            // Any other message type is logged and the channel is closed.
            Log.print("\r\n" + "Unknown message type" + "\r\n" + msg);
            closeChannel(ctx.getChannel());
        }
    }

    /**
     * Stores the request as the channel attachment and records the origin on the HttpPipeline. It
     * then picks a handler by the first route string the URI contains, tested in this order:
     * xhr-polling, COMPAT, CURPAT, uploads, CLI, LPW, and a default GET-only route.
     */
    private static void routeHttpRequest(ChannelHandlerContext ctx, Object msg, MessageEvent e) {
			HttpRequest request = (HttpRequest)msg;
			Object my = ctx.getChannel().getAttachment();
			// If the same request is already attached, that is only logged; the request is still
			// processed.
			if(my != null && (my instanceof HttpRequest)) {
				HttpRequest orr = (HttpRequest)my;
				if(orr.equals(request)) {
					Log.print("Attach same as in previous request, may be ok!");
				}
			}
	       ctx.getChannel().setAttachment(request);
	       // The request's Origin is what the session and xhr client checks compare with; a
	       // browser leaves it out of its own origin's GETs, which count as that origin.
	       String ori = request.headers().get("Origin");
	       ((HttpPipeline) ctx.getPipeline()).origin = (ori != null) ? ori
	               : ((ctx.getPipeline().get(SslHandler.class) != null) ? "https://" : "http://") + request.headers().get("Host");
	       ((HttpPipeline) ctx.getPipeline()).token = ((HttpPipeline) ctx.getPipeline()).origin;
			int sp = 0;
			String uri = request.getUri();
			// In debug mode, every xhr-polling request is turned away by closing the channel.
			if((sp = uri.indexOf(xhrPollingSuffix + "/")) >= 0){
				if(NSIOServer.debugMode) {
					closeChannel(ctx.getChannel());
					return;
				}
				// rest is the URI after the suffix, and the segment after its leading "/" is the
				// session id. For example, "/abcd1234/tab56789" gives the id "abcd1234" and leaves
				// sp at 9.
				String rest = uri.substring(sp + xhrPollingSuffix.length());
				int sufPos = sp;
				sp = 0;
				String sessionId;
				// sp is reused here as an offset into rest; added to sufPos it is the base of the
				// tab id offset below
				if(rest.startsWith("/")) {
					// Three kinds of id steer the code below. "" means a path followed but no id
					// was given (e.g. "//x", or "/x" with no second slash). "___" means there is
					// no usable id. An id longer than 3 characters is looked up.
					if(rest.length() > 2 && rest.charAt(1) == '/') {
						sessionId = "";
					}
					else if((sp = rest.indexOf("/", 1)) < 0) {
						if(rest.length() > 1) {
							sessionId = "";
						}
						else {
							sessionId = "___";
						}
					}
					else if(sp > 1) {
						sessionId = rest.substring(1, sp);
					}
					else {
						sessionId = "___";
					}
				}
				else {
					sessionId = "___";
				}

				PollingSession sess;
				Object my2 = ctx.getAttachment();
				// The session already attached to this context is reused when its id matches,
				// which avoids a map lookup. Ids of 3 characters or fewer are never looked up, so
				// "___" and "-" never find a session.
				if(my2 != null && (my2 instanceof PollingSession) && ((PollingSession)my2).getId().equals(sessionId)) {
					sess = (PollingSession)my2;
				}
				else if(sessionId.length() > 3) {
					sess = pollingSessions.get(sessionId);
				}
				else {
					sess = null;
				}

				if(sess == null) {
					// Without a session, only a GET with id "" or "-" may start a new polling
					// client. Methods other than GET and POST get 405, and everything else closes
					// the channel.
					if((sessionId.length() > 0 && !sessionId.equals("-")) || request.getMethod() != HttpMethod.GET) {
						Log.print("POLLING ERROR: " + request.getUri() + " > " + request.getMethod());
						if(request.getMethod() != HttpMethod.GET && request.getMethod() != HttpMethod.POST) {
							sendHttpResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED));
							return;
						}
						closeChannel(ctx.getChannel());
						return;
					}

					// ts is the offset just past suffix + "/", plus sp. For
					// ".../xhr-polling/-/tab56789", sp is 2 and the tab id segment is "tab56789".
					// Leading slashes are then stripped and the text is cut at the next "/".
					int ts = sufPos + sp + (xhrPollingSuffix + "/").length();
					String tabId = "";
					if(ts >= 0) {
						String re2 = uri.substring(ts);
						while(re2.startsWith("/")) {
							re2 = re2.substring(1);
						}
						int bp = re2.indexOf("/", 1);
						if(bp >= 0) {
							re2 = re2.substring(0, bp);
						}
						tabId = re2;
					}
					
					// Tab ids shorter than 5 characters are rejected, so "tab1" closes the channel
					// while "tab56789" passes.
					if(tabId.length() < 5) {
						Log.print("Unapproved xhr client tab id: " + uri);
						closeChannel(ctx.getChannel());
						return;
					}

	                // The trimmed Cookie header is searched for "serverhash=" (or "serverhash = ")
	                // followed by either hash. hashes[0] is checked first; a hashes[1] match
	                // counts only when hashes[0] is absent, and then approvedHash becomes
	                // hashes[1].
	                String vbb = "";
	                try{vbb = request.headers().get("Cookie");} catch(Exception ex) {}
	                if(vbb == null) {
	                	vbb = "";
	                }
	                while(vbb.startsWith(" ")) {
	                	vbb = vbb.substring(1);
	                }
	                while(vbb.endsWith(" ")) {
	                	vbb = vbb.substring(0, vbb.length() - 1);
	                }
	                String uu = vbb;
	                String ppp;
	                String ppp2;
	                // Both slots are read under the array's own monitor, so they are taken as one
	                // pair.
	                synchronized(HeartbeatTaskPol.hashes) {
	             		ppp = HeartbeatTaskPol.hashes[0];
	             		ppp2 = HeartbeatTaskPol.hashes[1];
	             	}
	                String approvedHash = ppp;
	                boolean auth = false;
	                if(vbb.length() > 0) {
	                	if(vbb.indexOf("serverhash=" + ppp) < 0 && vbb.indexOf("serverhash = " + ppp) < 0) {
	                		if(vbb.indexOf("serverhash=" + ppp2) >= 0 || vbb.indexOf("serverhash = " + ppp2) >= 0) {
	                			auth = true;
	                			approvedHash = ppp2;
	                		}
	                	}
	                	else {
	                		auth = true;
	                	}
	                }
	     	
	                // When cookieApprovalMode is above 0, a request carrying neither hash is
	                // closed. Otherwise it continues without that approval, and approvedHash stays
	                // hashes[0].
	                if(!auth && NSIOServer.cookieApprovalMode > 0) {
	                	Log.print("Unapproved XHR: " + uri);
	                	closeChannel(ctx.getChannel());
	                	return;
	                }

					String auCoa = "";
					// Once the server is ready, the request must also match a known xhr client
					// named by a client_xhr-polling cookie. Before that, no client check is made
					// and auCoa stays empty.
					if(NSIOServer.ready) {
						if(uu.length() < 0) {
							String cookie2 = "";
							try{cookie2 = request.headers().get("Cookie");} catch(Exception ex) {}
							if(cookie2 == null) {
								cookie2 = "";
							}
							while(cookie2.startsWith(" ")) {
								cookie2 = cookie2.substring(1);
							}
							while(cookie2.endsWith(" ")) {
								cookie2 = cookie2.substring(0, cookie2.length() - 1);
							}
							uu = cookie2;
						}
						if(uu.length() < 0) {
							Log.print("Unapproved Client XHR cookie not readable");
							closeChannel(ctx.getChannel());
							return;
						}
					
						String ua = "";
						try{ua = request.headers().get("User-Agent");} catch(Exception e2) {}
						if(ua == null) {
							ua = "";
						}
						// Splits the cookie pairs on ';' and trims each one. The value after
						// "client_xhr-polling", with leading spaces and '=' removed, is the key
						// into xhrClients.
						String[] cn = uu.split(";");
						XhrClient pempSession = null;
						String srvOrigin = ((HttpPipeline)ctx.getPipeline()).origin;
						String clientIp = WebSocketUtil.getClientIp(request);
						// testPos is set to -1 for each cookie and to 0 when that cookie names a
						// known client. It is then passed to WebSocketUtil.incrementCounter after
						// each check passes, and logged on rejection to show how far matching got.
						int [] testPos = new int[]{ -2 };

						for(int i=0;i<cn.length;i++) {
							testPos[0] = -1;
							while(cn[i].startsWith(" ")) {
								cn[i] = cn[i].substring(1);
							}
							while(cn[i].endsWith(" ")) {
								cn[i] = cn[i].substring(0, cn[i].length() - 1);
							}
							
							if(cn[i].startsWith("client_xhr-polling")) {
								cn[i] = cn[i].substring(18);
								while(cn[i].startsWith(" ")) {
									cn[i] = cn[i].substring(1);
								}
								while(cn[i].startsWith("=")) {
									cn[i] = cn[i].substring(1);
								}
								while(cn[i].startsWith(" ")) {
									cn[i] = cn[i].substring(1);
								}
								pempSession = xhrClients.get(cn[i]);
							}
		
							// A client is accepted only if it is valid and confirmed, has the same
							// origin and client IP, has a matching user agent when that check is
							// enabled, and is bound to this tab id. An accepted client is touched
							// and an auth code is created for it.
							if(pempSession != null) {
								testPos[0] = 0;
								if(pempSession.isValid()) {
							      WebSocketUtil.incrementCounter(testPos);
							      if(pempSession.isConfirmed()) {
							         WebSocketUtil.incrementCounter(testPos);
							         if(WebSocketUtil.checkOriginEquals(pempSession.getOrigin(), srvOrigin)) {
					                    WebSocketUtil.incrementCounter(testPos);
					                    if(WebSocketUtil.checkHeaderFlag(clientIp, pempSession.getClientIp())) {
					                       WebSocketUtil.incrementCounter(testPos);
					                       if (WebSocketUtil.matchesIfEnabled(pempSession.getUserAgent(), ua)) {
					                    	  WebSocketUtil.incrementCounter(testPos);
					                    	  if(tabId.equals(pempSession.getTabId())) {
					                            pempSession.touch();
					                            auCoa = XhrClient.createAuthCode(pempSession);
					                            break;
					                    	  }
					                       }
					                    }
					                 }
							      }
							   }
							   // A candidate that fails any check is discarded, and the remaining
							   // cookies are still tried.
							   pempSession = null;
							   Log.print("Main unapproved Client XHR: " + testPos[0]);
							}
						}
		
						// If no cookie named a client that passed every check, the channel is
						// closed.
						if(pempSession == null) {
							Log.print(testPos[0] + " Unapproved Client XHR: " + srvOrigin + " >>> " + ua + "\r\n" + request.getUri() + "\r\n");
		   					closeChannel(ctx.getChannel());
		   					return;
						}
					}

					try {
	   					// The new polling client is served by a RequestHandler on its own thread,
	   					// which gets the approved hash, the tab id and the auth code.
	   					new Thread(new RequestHandler(ctx, request, uri, true, null, e, approvedHash, tabId, auCoa, null), "WebSocketServerHandler.RequestHandler thread").start();
	   				} catch(Throwable gt) {
	   					Log.print("Thread error: " + gt.getMessage());
	   				}
					return;
				}

				String ua = "";
				try{ua = request.headers().get("User-Agent");} catch(Exception e2) {}
				if(ua == null) {
					ua = "";
				}
				// An existing polling session must keep the origin token, user agent, client IP
				// and Referer it was created with.
				if(!WebSocketUtil.checkPipelineToken(ctx, sess.remoteOrigin) || !WebSocketUtil.matchesIfEnabled(ua, sess.userAgent)
						|| !WebSocketUtil.checkClientIp(request, sess.clientIp) || !sess.checkReferer(request)) {
					// On a mismatch, both attachments are cleared before the close, so
					// channelClosed finds no session to detach.
					ctx.setAttachment(null);
					ctx.getChannel().setAttachment(null);
					Log.print("Original_3 IP/userAgent mismatch: " + request.getMethod() + " > " + ((HttpPipeline)ctx.getPipeline()).origin + " but expected: " + sess.remoteOrigin);
					closeChannel(ctx.getChannel());
					return;
				}
				// The session is attached to the context so that channelClosed can later remove
				// this context from the session's postContext.
				ctx.setAttachment(sess);
				if(request.getMethod() == HttpMethod.POST) {
					// A POST records this context as the session's postContext under channelLock,
					// then RequestRelay.relay handles the body. A GET is attached with
					// attachRequest, and any other method gets 405.
					synchronized(sess.channelLock) {
						sess.postContext = ctx;
					}
					RequestRelay.relay(ctx, request, sess, uri);
				}
				else {
					if(request.getMethod() != HttpMethod.GET) {
						ctx.setAttachment(null);
						sendHttpResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED));
						return;
					}
					sess.attachRequest(ctx, request);
				}
            
			} else if ((sp = uri.indexOf(compatPath)) >= 0) {
				// COMPAT accepts only GET. Its path is /COMPAT/<key>/<id>/..., and the id runs up
				// to the first "/" found at or after index 4 of the text after the key.
				// "/key1/abcd/x" gives the key "key1" and the id "abcd"; a shorter "/key1/ab/x"
				// falls back to "___".
				if (request.getMethod() != HttpMethod.GET) {
					sendHttpResponse(ctx, request,
							new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED));
					return;
				}
			
				String rest = uri.substring(sp + compatPath.length());
				String sessionKey = "___";
				String remoteGotSid = "";
				
				int bp = 0;
				if(rest.startsWith("/")) {
					if(rest.length() > 2 && rest.charAt(1) == '/') {
						sessionKey = "";
					}
					else {
						bp = rest.indexOf("/", 1);
						if(bp < 0) {
							if(rest.length() > 1) {
								sessionKey = "";
							}
						}
						else {
							if(bp > 1) {
								remoteGotSid = rest.substring(bp + 1);
								sessionKey = rest.substring(1, bp);
								int bp2 = remoteGotSid.indexOf("/", 4);
								
								if(bp2 < 0) {
									remoteGotSid = "";
									sessionKey = "___";
								}
								else {
									remoteGotSid = remoteGotSid.substring(0, bp2);
									if(remoteGotSid.length() <= 0) {
										sessionKey = "___";
									}
								}
							}
						}
					}
				}

				// As for polling, an attached session is reused when its id matches. Otherwise a
				// key longer than 3 characters is looked up in pollingSessions first and then in
				// webSocketSessions, and only a polling hit is attached to the context.
				Session mySession = null;
				Object my2 = ctx.getAttachment();
				if(my2 != null && (my2 instanceof Session)) {
					if(((Session)my2).getId().equals(sessionKey)) {
						mySession = (Session)my2;
					}
				}
				if(mySession == null) {
					if(sessionKey.length() > 3) {
						mySession = pollingSessions.get(sessionKey);
						if(mySession == null) {
							mySession = webSocketSessions.get(sessionKey);
						}
						else {
							ctx.setAttachment(mySession);
						}
					}
				}

				String ua = "";
				try{ua = request.headers().get("User-Agent");} catch(Exception e2) {}
				if(ua == null) {
					ua = "";
				}

				// A session whose origin token, user agent or client IP no longer matches is
				// dropped, and the request is still relayed with a null session.
				if(mySession != null) {
					if(!WebSocketUtil.checkPipelineToken(ctx, ((SessionBase)mySession).remoteOrigin) || !WebSocketUtil.matchesIfEnabled(ua, ((SessionBase)mySession).userAgent) || !WebSocketUtil.checkClientIp(request, ((SessionBase)mySession).clientIp)) {
					   Log.print("Original_4 IP/userAgent mismatch: " + request.getMethod() + " > " + ((HttpPipeline)ctx.getPipeline()).origin + " but expected: " + ((SessionBase)mySession).remoteOrigin);
						mySession = null;
					}
				}
				
            RequestRelay.relay(ctx, request, mySession, remoteGotSid);
			
			} else if ((sp = uri.indexOf(curpatPath)) >= 0) {
				// CURPAT parses like COMPAT but searches for the closing "/" from index 2, so ids
				// of 2 or 3 characters are accepted. "/key1/ab/x" gives the key "key1" and the id
				// "ab".
				if (request.getMethod() != HttpMethod.GET) {
					sendHttpResponse(ctx, request,
							new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED));
					return;
				}

				String rest = uri.substring(sp + curpatPath.length());
				String sessionKey = "___";
				String remoteGotSid = "";

				int bp = 0;
				if(rest.startsWith("/")) {
					if(rest.length() > 2 && rest.charAt(1) == '/') {
						sessionKey = "";
					}
					else {
						bp = rest.indexOf("/", 1);
						if(bp < 0) {
							if(rest.length() > 1) {
								sessionKey = "";
							}
						}
						else {
							if(bp > 1) {
								remoteGotSid = rest.substring(bp + 1);
								sessionKey = rest.substring(1, bp);
								int bp2 = remoteGotSid.indexOf("/", 2);
								
								if(bp2 < 0) {
									remoteGotSid = "";
									sessionKey = "___";
								}
								else {
									remoteGotSid = remoteGotSid.substring(0, bp2);
									if(remoteGotSid.length() <= 0) {
										sessionKey = "___";
									}
								}
							}
						}
					}
				}

				Session mySession = null;
				Object my2 = ctx.getAttachment();
				if(my2 != null && (my2 instanceof Session)) {
					if(((Session)my2).getId().equals(sessionKey)) {
						mySession = (Session)my2;
					}
				}
				if(mySession == null) {
					if(sessionKey.length() > 3) {
						mySession = pollingSessions.get(sessionKey);
						if(mySession == null) {
							mySession = webSocketSessions.get(sessionKey);
						}
						else {
							ctx.setAttachment(mySession);
						}
					}
				}

				String ua = "";
				try{ua = request.headers().get("User-Agent");} catch(Exception e2) {}
				if(ua == null) {
					ua = "";
				}

				if(mySession != null) {
					if(!WebSocketUtil.checkPipelineToken(ctx, ((SessionBase)mySession).remoteOrigin) || !WebSocketUtil.matchesIfEnabled(ua, ((SessionBase)mySession).userAgent) || !WebSocketUtil.checkClientIp(request, ((SessionBase)mySession).clientIp)) {
					   Log.print("Original_5 IP/userAgent mismatch: " + request.getMethod() + " > " + ((HttpPipeline)ctx.getPipeline()).origin + " but expected: " + ((SessionBase)mySession).remoteOrigin);
						mySession = null;
					}
				}
				
            RequestRelay.relayCurrent(ctx, request, mySession, remoteGotSid);
			
			} else if (uri.indexOf(uploadsPath) >= 0) {
				UploadListHandler.handle(ctx, request, uri);
			} else if(uri.contains(cliPath)) {
				if (request.getMethod() != HttpMethod.GET && request.getMethod() != HttpMethod.POST) {
					sendHttpResponse(ctx, request,
							new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED));
					return;
				}
				new RequestHandler(ctx, request, uri, false, null, e).run();
			} else if(uri.indexOf(lpwPath) >= 0) {
				if (request.getMethod() != HttpMethod.GET && request.getMethod() != HttpMethod.POST) {
					sendHttpResponse(ctx, request,
							new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED));
					return;
				}
				// LPW POSTs must have a form-urlencoded Content-Type. Any other POST gets the same
				// 405 response as a wrong method.
				if(request.getMethod() == HttpMethod.POST) {
					String cotype;
					try{cotype = request.headers().get("Content-Type");} catch(Exception ex) {cotype = "";}
					if (cotype == null || cotype.length() <= 0 || cotype.toLowerCase().indexOf("application/x-www-form-urlencoded") < 0){
						sendHttpResponse(ctx, request,
								new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED));
						return;
					}
				}
				new RequestHandler(ctx, request, uri, false, null, e).run();
			}
			else {
				// Every other route under the socket path accepts only GET.
				if (request.getMethod() != HttpMethod.GET) {
					sendHttpResponse(ctx, request,
							new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED));
					return;
				}
				new RequestHandler(ctx, request, uri, false, null, e).run();
			}
	}

    protected static void resetAndHandle(Session sess, String x) {
    	sess.reset();
    	sess.handleMessage(x);
    }

    /**
     * Sends the response and decides whether the connection stays open.
     */
    protected static void sendHttpResponse(ChannelHandlerContext ctx, HttpRequest req, HttpResponse res) {
        // Generate an error page if response status code is not OK (200).
        if (res.getStatus().getCode() != 200) {
            res.setContent(ChannelBuffers.copiedBuffer(res.getStatus().toString(), CharsetUtil.UTF_8));
            HttpHeaders.setContentLength(res, res.getContent().readableBytes());
        }
        
        // A non-200 status, or a request without keep-alive, marks the response not keep-alive and
        // closes the channel after the write. A 200 to a keep-alive request leaves the channel
        // open.
        if (!HttpHeaders.isKeepAlive(req) || res.getStatus().getCode() != 200) {
            HttpHeaders.setKeepAlive(res, false);
            ctx.getChannel().write(res).addListener(WebSocketUtil.createCloseListener());
        } else {
        	ctx.getChannel().write(res);
        }
    }

    public final void stopHeartbeats() {
        synchronized (instanceLock) {
            heartbeatTask.stop();
            heartbeatTaskPol.stop();
            heartbeatTaskChannelOpen.stop();
        }
    }

    protected static String buildSocketUrl(String advertisedHost, String hostLower, HttpRequest request,
    		ChannelHandlerContext ctx, String uri, String atr) {
		String cRoot = ((HttpPipeline)ctx.getPipeline()).contextRoot;
    	if(cRoot != null &&  cRoot.length() > 2) {
    		
    		if (!cRoot.startsWith("/")) {
    			cRoot = new StringBuilder("/").append(cRoot).toString();
    		}
    		if (!uri.startsWith(cRoot)) {
    			uri = cRoot + uri;
    		}
    	}           
    
        if (!uri.startsWith("/")) {
           uri = new StringBuilder("/").append(uri).toString();
        }
        if(advertisedHost.length() > 0) {
        	return advertisedHost + uri;
        }
        else if (atr.equals("_https")) {
            String uu = "wss://";
            return uu + (hostLower.length() > 0 ? hostLower : request.headers().get("Host")) + uri;
        } else {
        	String uu = "ws://";
            return uu + (hostLower.length() > 0 ? hostLower : request.headers().get("Host")) + uri;
        }
    }

    /**
     * Writes a plain error body with keep-alive off and closes the channel after the write. A
     * channel that is no longer open but still connected is closed directly, and any exception
     * falls back to a direct close.
     */
    private static void sendFailure(ChannelHandlerContext ctx, HttpResponseStatus status) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
        response.headers().set("Content-Type", "text/html; charset=UTF-8");
        HttpHeaders.setKeepAlive(response, false);
        response.setContent(ChannelBuffers.copiedBuffer("Failure WS: " + status.toString() + "\r\n", CharsetUtil.UTF_8));
        
        try{
        	if(ctx.getChannel().isOpen()) {
        		ctx.getChannel().write(response).addListener(WebSocketUtil.createCloseListener());
        	}
        	else if(ctx.getChannel().isConnected()) {
        		try{ctx.getChannel().close();}catch(Exception ex){}
        	}
        }
        catch(Exception ex){
        	try{
        		if(ctx.getChannel().isConnected()) {
        			ctx.getChannel().close();
        		}
        	}
        	catch(Exception ec) {
        	}
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
    	boolean colosNeat = false;
    	String stack = WebSocketUtil.stackTraceToString(e.getCause());
    	// Only an IllegalStateException whose stack mentions more responses than requests is
    	// closed quietly here; other IllegalStateExceptions fall through to the general handling.
    	if(e.getCause() instanceof IllegalStateException) {
    		if(stack.indexOf("more responses than requests") >= 0) {
    			try{if(e.getChannel().isConnected()) {
         			e.getChannel().close();
        		}
        	}
        	    catch(Exception ex) {}
    			return;
    		}
    	}
    	else if(e.getCause() instanceof SSLException) {
    		try{if(e.getChannel().isOpen()) {
	    			e.getChannel().close();
	    		}
	    	}
	    	catch(Exception ex) {}
    		return;
    	}
    	else if(e.getCause() instanceof NoClassDefFoundError) {
    		try{if(e.getChannel().isOpen()) {
	    			e.getChannel().close();
	    		}
	    	}
	    	catch(Exception ex) {}
    		return;
    	}
    	
    	// The stack-text match also catches a NullPointerException anywhere in the cause chain.
    	// When an open channel carries a Session, colosNeat then suppresses both the generic log
    	// and the 500 response.
    	if(stack.indexOf("NullPointerException") >= 0) {
     		Session sess = null;
    		Object casObj = ctx.getAttachment();
    		    			
    		if(casObj != null && casObj instanceof Session) {
	     		if(ctx.getChannel().isOpen()) {
	     			colosNeat = true;
	        		sess = (Session)ctx.getAttachment();
	        		Log.print("Error got: " + sess.describe() + (NSIOServer.socketTracePrint ? ("\r\n" + stack) : ""));
	     		}
    		}
    	}
        Channel ch = e.getChannel();
        
        try{
            if(ctx != null) {
            	// A stack that mentions that fixed byte size closes the channel without sending
            	// any response.
            	if(stack.indexOf("1310720 byte") >= 0) {
                	if(ch != null && (ch.isConnected() || ch.isOpen())){
                		try{ch.close();} catch(Exception ex) {}
                	}
            		return;
            	}
            	if(!colosNeat) {
            		// Causes whose stack mentions ClosedChannelException, CorruptedFrameException,
            		// java.io.IOException or IllegalStateException are not logged.
            		if(stack.indexOf("ClosedChannelException") == -1) {
						if(stack.indexOf("CorruptedFrameException") == -1) {
							if(stack.indexOf("java.io.IOException") == -1) {
								if(stack.indexOf("java.lang.IllegalStateException") == -1) {
        			Log.print(">>>>>>>>>EXCEPTION: " + e.getCause().getMessage() + (NSIOServer.socketTracePrint ? ("\r\n" + stack) : ""));
								}
							}
						}
            		}
            	}

            	// A channel counts as live when it is open, connected and the cause is not an
            	// IOException. Only a live channel gets an error response: 400 for
            	// TooLongFrameException, otherwise 500 unless colosNeat is set.
            	boolean isLive = ch.isOpen() && ch.isConnected() && !(e.getCause() instanceof IOException);
            	Throwable causee;
            	if((causee = e.getCause()) instanceof TooLongFrameException && isLive) {
                 	sendFailure(ctx, HttpResponseStatus.BAD_REQUEST);
                 	return;	
            	}
            	
            	if(isLive && !colosNeat) {
                 	sendFailure(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
                 	return;
            	}
            }
            // All remaining cases close the channel if it is still open or connected.
            if(ch == null || !ch.isConnected() && !ch.isOpen()) {
            	return;
            }
            try {
            	ch.close();
            } catch(Exception ex) {
            	return;
            }
        }
        catch(Exception e2){
            if(ch != null && ch.isConnected()) {
                try{ch.close();} catch(Exception ecc) {}
            }
        }
    }

    /**
     * Runs under the channel's monitor, the same lock the chunk path in messageReceived takes, so
     * attachment swaps and this cleanup do not interleave. A polling session drops this context
     * from activeContext and postContext, and a WebSocket session has its waiters released.
     */
    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent cse)
    {
    	Object o2 = null;
    	synchronized(ctx.getChannel()) {
    		try {
    			o2 = ctx.getAttachment();
    			if(o2 != null) {
    				if(o2 instanceof PollingSession) {
    					PollingSession ps = (PollingSession)o2;
    					if (ps.activeContext != null && ps.activeContext.equals(ctx)) {
    						synchronized(ps.channelLock){
    							ps.activeContext = null;
    						}
    					}
    					if (ps.postContext != null && ps.postContext.equals(ctx)) {
    						synchronized(ps.channelLock){
    							ps.postContext = null;
    						}
    					}
    				}
    				else {
    					if(o2 instanceof WebSocketSession) {
    						Session sss = (Session)o2;
    						// Each waiter still marked as waiting is set to false and notified on
    						// its own monitor, and then the whole map is emptied.
    						HashMap ftMap = sss.getWaiters();
    						if(ftMap != null && !ftMap.isEmpty()) {
    							Iterator it = ftMap.entrySet().iterator();
    							PendingWait cLi;

    							synchronized(ftMap) {
    								while(it.hasNext()) {
    									Map.Entry pairs2 = (Map.Entry)it.next();
    									cLi = (PendingWait)pairs2.getValue();

    									if (cLi != null) {
    										try {
    											synchronized(cLi) {
    												if (cLi.isWaiting()) {
    													cLi.setWaiting(false);
    													cLi.notifyAll();
    												}
    											}
    										} catch (Exception e_1) {
    										}
    									}
    								}
    								ftMap.clear();
    							}
    						}
    					}
    				}
    			}

    			// The channel attachment may differ from the context one, and an HttpChunkBuffer is
    			// only ever stored on the channel.
    			if(ctx.getChannel().getAttachment() != null) {
    				o2 = ctx.getChannel().getAttachment();
    			}
    		}
    		catch(Exception e) {}
    		// Both attachments are cleared even when the cleanup above threw.
    		ctx.setAttachment(null);
    		ctx.getChannel().setAttachment(null);
    	}
        // The upload buffer is cancelled after the channel lock has been released.
        if(o2 != null && o2 instanceof HttpChunkBuffer) {
        	try{
              ((HttpChunkBuffer)o2).cancel();
			Log.print("File upload exception on channel close");
        	}
        	catch(Exception ex){}
        }   
    } 

    /**
     * Overridden empty, so the disconnect event is not passed further upstream as
     * SimpleChannelUpstreamHandler would do by default.
     */
    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent cse)
    {
    }
    
    /**
     * Tears down a session under its lock. closing makes calls made during shutdown return at
     * once, and removed keeps the map removal to one time. The session leaves sessionsByKey when
     * it has a key, the id map for its type, and sessionRegistry if registered. closing is reset
     * at the end, and other Session types are only shut down.
     */
    public static void closeSession(Session ipSession) {
        if(ipSession == null) {
        	return;
        }
        
		synchronized (((SessionBase)ipSession).lock) {
			if(((SessionBase)ipSession).closing) {
				return;
			}
			((SessionBase)ipSession).closing = true;

			ipSession.shutdown();
			if(ipSession instanceof WebSocketSession) {
				if(!((WebSocketSession)ipSession).removed) {
					if(ipSession.getKey().length() > 0) {
						sessionsByKey.remove(ipSession.getKey());
					}
					((WebSocketSession)ipSession).removed = true;
					webSocketSessions.remove(ipSession.getId());                    	
				}
				if(ipSession.isRegistered()) {
					sessionRegistry.remove(ipSession);
				}
			}
			else if(ipSession instanceof PollingSession) {
				if(!((PollingSession)ipSession).removed) {
					if(ipSession.getKey().length() > 0) {
						sessionsByKey.remove(ipSession.getKey());
					}
					((PollingSession)ipSession).removed = true;
					pollingSessions.remove(ipSession.getId());
				}
				if(ipSession.isRegistered()) {
					sessionRegistry.remove(ipSession);
				}
			}
			((SessionBase)ipSession).closing = false;
		}
    }
    
    /**
     * An open channel with no pending writes on its HttpPipeline is closed at once. Otherwise an
     * empty buffer is written with a close listener, so the close follows the queued data. A
     * channel that is no longer open but still connected is closed directly.
     */
    public static void closeChannel(Channel channel) {
    	if(channel == null) {
    		return;
    	}
    	if(channel.isOpen()) {
    		if(((HttpPipeline)channel.getPipeline()).pendingCount() <= 0) {
            	try{
            		channel.close();
            		return;
            	} catch(Exception ex) {}
    		}
    		try{
      		channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(WebSocketUtil.createCloseListener());
    		}
      	catch(Exception exc){
      		try{
        		if(channel.isConnected()) {
        			channel.close();
        		}
      	}
      	catch(Exception e){
      	}}
      	return;
    	}
    	
    	if(channel.isConnected()) {
           	try{channel.close();} catch(Exception exc9) {}
           	return;
    	}
    }
    
    /**
     * Delivers ume straight to newHandler's context when that handler is in the pipeline, skipping
     * the handlers before it. A failure is wrapped in ChannelPipelineException and reported to the
     * pipeline sink, unless the event is itself an ExceptionEvent. If newHandler is absent, ume
     * continues upstream from ctx.
     */
    public static void fireUpstream(ChannelPipeline thisPipeline1, ChannelHandlerContext ctx, ChannelHandler newHandler, UpstreamMessageEvent ume) {
		ChannelHandlerContext cco = ctx.getPipeline().getContext(newHandler);
	
		if(cco != null) {
			ChannelHandlerContext con = cco;
    		try {
    			((ChannelUpstreamHandler)con.getHandler()).handleUpstream(con, ume);
    		} catch (final Throwable ne) {
    			if (!(ume instanceof ExceptionEvent)) {
    				Throwable ge = ne;
    				ChannelPipelineException ge_R = null;
    				if (ge instanceof ChannelPipelineException) {
    					ge_R = (ChannelPipelineException) ge;
    				} else {
    					ge_R = new ChannelPipelineException(ge);
    				}
    				
    			try {
    				thisPipeline1.getSink().exceptionCaught(thisPipeline1, ume, ge_R);
    			} catch (Exception ne2) {
    				return;
    				}
    			}
    		}
    	} else {
    			ctx.sendUpstream(ume);
    		}
    }
    
    /**
     * Turns a channel whose request is not for this server into a raw forwarder. The request is
     * rebuilt as bytes, the HTTP codec handlers and this router are removed, an HttpForwardHandler
     * to the primary host and port is appended, and the bytes are replayed into it.
     */
    private void switchToStreamHandler(final ChannelHandlerContext ctx, final MessageEvent e2, final HttpRequest request) {
        ChannelPipeline cp = null;
        WebSocketUtil.setChannelReadableSynced(e2.getChannel(), false);
        
        Object con = ctx.getAttachment();
        ctx.setAttachment(null);
        ctx.getChannel().setAttachment(null);
        cp = ctx.getPipeline();
        byte[] ba3 = null;
        String myOrigin = RequestRelay.toRawRequest(e2.getMessage());
        // When an httpcatch CatchHandler is present, it is removed and its captured raw chunks are
        // checked, so that the bytes originally received can be forwarded instead of a re-encoded
        // request.
        ChannelHandler tt = cp.get("httpcatch");
        
    	int iscat = 0;
    	if(tt != null) {
    		cp.remove(tt);
    		CatchHandler cx = (CatchHandler)tt;
    		byte[][] tb = cx.getChunks();
    		// Chunks are walked from index 0 and prepended, so after index vb the text begins with
    		// chunk vb and ends with chunk 0. When its first 5 characters and its first line up to
    		// CRLF equal those of the rebuilt request, the same chunks are copied in that order
    		// into bb and iscat becomes 1.
    		if(request.isChunked() && tb != null) {
    			byte[] bb = null;
    			String toME = "";
    			String toME2 = "";
    			int[] tbLens = cx.getChunkLengths();
    			int tbLenTot = 0;
    			int tbLenLimit = tb.length - 1;
    			int vb = -1;
    			while(true) {
    				vb ++;
    				int ob = tbLens[vb];
    				tbLenTot += ob;
    				toME2 = "";
    				
    				if(ob > 0 && tb[vb].length > 0) {
        				try{
        					toME2 = new String(tb[vb], "Cp1252");
        				}
        				catch(UnsupportedEncodingException ex) {
        		        	toME2 = new String(tb[vb]);
        				}
    				}
    				
    				if(toME2.length() > 0) {
    					toME = toME2 + toME;
    				}
            		// Only chunks longer than 5 bytes trigger a comparison. The loop ends after
            		// the last index, tb.length - 1, when nothing matched.
            		if(ob > 5) {
            			if(toME.length() > 5 && (myOrigin.substring(0, 5)).equals((toME.substring(0, 5)))) {
            				int ib = toME.indexOf("\r\n", 5);
            				if(ib >= 0) {
            					if(!(myOrigin.substring(0, ib + 2).equals(toME.substring(0, ib + 2)))) {
            						ib = -1;
            					}
            				}
            				
            				if(ib >= 0) {
                				// A single matching chunk is copied as is. Otherwise tbLenTot, the
                				// sum of the lengths from 0 to vb, sizes the joined array.
                				if(vb == 0) {
                					bb = new byte[ob];
                					System.arraycopy(tb[vb], 0, bb, 0, ob);
                				}
                				else {
                					bb = new byte[tbLenTot];
                					int at = 0;
                					for(int v2=vb;v2>=0;v2--) {
                						int os = tbLens[v2];
                						if(os > 0) {
                   						   System.arraycopy(tb[v2], 0, bb, at, os);
                   					    	at += os;
                   					   }
                   					}
                				}

                				ba3 = bb;
                				iscat = 1;
            					break;
            				}	
            			}
                		if(vb < tbLenLimit) {
                			continue;
                		}
            			break;
            		}
        			if(vb >= tbLenLimit) {
        				break;
        			}
            	}
    		}
        }

    	// Without a captured match, the request is re-encoded by RequestRelay.toRawRequest in
    	// Cp1252, a single-byte charset, and any body bytes already in the request are appended.
    	if(iscat == 0) {
           try{
              ba3 = myOrigin.getBytes("Cp1252");
              }
              catch(Exception ex)
          {
              ba3 = myOrigin.getBytes();
          }
              try{
            	  int rb = request.getContent().readableBytes();
            	  if(rb > 0) {
            		  byte[] ba3n = new byte[ba3.length + rb];
            		  System.arraycopy(ba3, 0, ba3n, 0, ba3.length);
            		  request.getContent().getBytes(request.getContent().readerIndex(), ba3n, ba3.length, rb);
            		  ba3 = ba3n;
            	  }
              }
              catch(Exception ex) { }
    	}
    	
        ChannelBuffer mbuf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, ba3);
        // If a polling session was attached, this context is removed from its activeContext and
        // postContext, so the session no longer holds it.
        if(con != null && (con instanceof PollingSession)) {
        	PollingSession ps = (PollingSession)con;
			if (ps.activeContext != null && ps.activeContext.equals(ctx)) {
					synchronized(ps.channelLock){
						ps.activeContext = null;
					}
			}
			if (ps.postContext != null && ps.postContext.equals(ctx)) {
					synchronized(ps.channelLock){
						ps.postContext = null;
					}
			}
        }
        
        int hostOffset = 0;
        int portRedirection = 0;
        String path = "";
        int mbLen = mbuf.readableBytes();
        // The first bytes are tested with FrameParser for a request start and request line. When a
        // version is found, the request target from pos2 + 4 is scanned up to the first '/'
        // (hostOffset positive) or space (hostOffset negative), and hostOffset is passed to the
        // HttpForwardHandler.
        short p1 = mbuf.getUnsignedByte(mbuf.readerIndex());
        short p2 = mbuf.getUnsignedByte(mbuf.readerIndex() + 1);

        int pos2 = FrameParser.matchRequestStart(p1, p2, mbuf, null);
        if (pos2 == 0) {
            pos2 = FrameParser.matchRequestLine(
                    p1,
                    p2,
                    mbLen > 2 ? mbuf.getUnsignedByte(mbuf.readerIndex() + 2) : -1, mbLen > 3 ? mbuf
                            .getUnsignedByte(mbuf.readerIndex() + 3) : -1, mbuf, mbLen, null);

            if (pos2 > 0) {
                portRedirection = FrameParser.versionAt(mbuf, pos2, mbLen);
            }
        } else {
            portRedirection = FrameParser.versionOf(mbLen > 5 ? mbuf.getUnsignedByte(mbuf.readerIndex() + 5) : -1,
                    mbLen > 6 ? mbuf.getUnsignedByte(mbuf.readerIndex() + 6) : -1, mbLen > 7 ? mbuf
                            .getUnsignedByte(mbuf.readerIndex() + 7) : -1);
        }

        if (portRedirection > 0) {
            int bbb = mbuf.readerIndex();
            for ( int i = pos2 + 4; i < mbLen; i++ ) {
                short b = mbuf.getUnsignedByte( bbb + i );

                if ( b == 47 ) {
                    hostOffset = i;
                    break;
                } else if ( b == 32 ) {
                    hostOffset = -i;
                    break;
                } else {
                	path += (char)b;
                }
            }
        }

           // Removes, by name, the HTTP decoder, aggregator, encoder and deflater plus any earlier
           // forwarding handler. An AggregatorHandler's context first gets a ChannelState
           // attachment, the same marker that makes messageReceived here return early.
           ChannelHandler xHandler = cp.get("handler");
           if (xHandler != null) {
               cp.remove(xHandler);
           }
           ChannelHandler xHandlerX = cp.get("handlerX");
           if (xHandlerX != null) {
               cp.remove(xHandlerX);
           }
           ChannelHandler xHandler0 = cp.get("decoder");
           if (xHandler0 != null) {
               cp.remove(xHandler0);
           }
           ChannelHandler xHandler1 = cp.get("aggregator");
           if (xHandler1 != null) {
               if (xHandler1 instanceof AggregatorHandler) {
                   try {
                       cp.getContext(xHandler1).setAttachment(new ChannelState());
                   } catch (Exception exc) {
                   }
               }
               cp.remove(xHandler1);
           }
           ChannelHandler xHandler2 = cp.get("encoder");
           if (xHandler2 != null) {
               cp.remove(xHandler2);
           }
           ChannelHandler xHandler3 = cp.get("deflater");
           if (xHandler3 != null) {
               cp.remove(xHandler3);
           }

           // The forwarder targets NSIOServer.primaryHost and primaryPort. An HttpProxyHandler
           // named httperror is added ahead of it once per pipeline, and when it is newly added,
           // it rather than the forwarder receives the replayed bytes.
           HttpForwardHandler tWS = new HttpForwardHandler(ctx.getChannel(), NSIOServer.primaryHost, NSIOServer.primaryPort, hostOffset);
           ChannelHandler newHandler = tWS;

           if (cp.get("httperror") == null) {
               HttpProxyHandler x = new HttpProxyHandler();
               cp.addLast("httperror", x);
               newHandler = x;
           }
           cp.addLast("handler", tWS);

        // This router leaves the pipeline; when a captured match was used, its context is also
        // marked with ChannelState.
        cp.remove(this);
        if(iscat == 1) {
        	ctx.setAttachment(new ChannelState());
        }

        final UpstreamMessageEvent ume = new UpstreamMessageEvent(e2.getChannel(), mbuf, e2.getRemoteAddress());
        // The rebuilt bytes are replayed only while the channel is still open.
        if(e2.getChannel().isOpen()) {
        	fireUpstream(cp, ctx, newHandler, ume);
        }
    }

    /**
     * Works like switchToStreamHandler but always re-encodes the request and releases any
     * httpcatch capture. With tg null the forwarder targets the primary host and port, otherwise
     * tg[0] as host and ((int[]) tg[1])[0] as port. isSitchView selects configure(false, "", ...)
     * instead of configure(true, sd, ...), and the forwarder is added as handlerX.
     */
    public static void switchToRelayHandler(ChannelHandlerContext ctx2, MessageEvent e2, HttpRequest request, String sd, boolean isSitchView, Object[] tg) {
        ChannelPipeline cp = null;
        Object con = ctx2.getAttachment();
        ctx2.setAttachment(null);
        ctx2.getChannel().setAttachment(null);
        cp = ctx2.getPipeline();
        byte[] ba3 = null;
        WebSocketUtil.setChannelReadableSynced(e2.getChannel(), false);

        String myOrigin = RequestRelay.toRawRequest(e2.getMessage());
        try{
           ba3 = myOrigin.getBytes("Cp1252");
           }
           catch(Exception ex)
       {
           ba3 = myOrigin.getBytes();
       }
           try{
         	  int rb = request.getContent().readableBytes();
         	  if(rb > 0) {
         		  byte[] ba3n = new byte[ba3.length + rb];
         		  System.arraycopy(ba3, 0, ba3n, 0, ba3.length);
         		  request.getContent().getBytes(request.getContent().readerIndex(), ba3n, ba3.length, rb);
         		  ba3 = ba3n;
         	  }
           }
           catch(Exception ex) { }
           
        ChannelBuffer mbuf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, ba3);
        if(con != null && (con instanceof PollingSession)) {
        	PollingSession ps = (PollingSession)con;
			if (ps.activeContext != null && ps.activeContext.equals(ctx2)) {
					synchronized(ps.channelLock){
						ps.activeContext = null;
					}
			}
			if (ps.postContext != null && ps.postContext.equals(ctx2)) {
					synchronized(ps.channelLock){
						ps.postContext = null;
					}
			}
        }

        // Headers removal & path extract
        int hostOffset = 0;
        int portRedirection = 0;
        String path = "";
        int mbLen = mbuf.readableBytes();
        short p1 = mbuf.getUnsignedByte(mbuf.readerIndex());
        short p2 = mbuf.getUnsignedByte(mbuf.readerIndex() + 1);

        int pos2 = FrameParser.matchRequestStart(p1, p2, mbuf, null);
        if (pos2 == 0) {
            pos2 = FrameParser.matchRequestLine(
                    p1,
                    p2,
                    mbLen > 2 ? mbuf.getUnsignedByte(mbuf.readerIndex() + 2) : -1, mbLen > 3 ? mbuf
                            .getUnsignedByte(mbuf.readerIndex() + 3) : -1, mbuf, mbLen, null);

            if (pos2 > 0) {
                portRedirection = FrameParser.versionAt(mbuf, pos2, mbLen);
            }
        } else {
            portRedirection = FrameParser.versionOf(mbLen > 5 ? mbuf.getUnsignedByte(mbuf.readerIndex() + 5) : -1,
                    mbLen > 6 ? mbuf.getUnsignedByte(mbuf.readerIndex() + 6) : -1, mbLen > 7 ? mbuf
                            .getUnsignedByte(mbuf.readerIndex() + 7) : -1);
        }

        if (portRedirection > 0) {
            int bbb = mbuf.readerIndex();
            for ( int i = pos2 + 4; i < mbLen; i++ ) {
                short b = mbuf.getUnsignedByte( bbb + i );

                if ( b == 47 ) {
                    hostOffset = i;
                    break;
                } else if ( b == 32 ) {
                    hostOffset = -i;
                    break;
                } else {
                	path += (char)b;
                }
            }
        }
		
        ChannelHandler tt = cp.get("httpcatch");
    	if(tt != null) {
    		cp.remove(tt);
    		((CatchHandler)tt).release();
    	}
    	
           ChannelHandler xHandler = cp.get("handler");
           if (xHandler != null) {
               cp.remove(xHandler);
           }
           ChannelHandler xHandlerX = cp.get("handlerX");
           if (xHandlerX != null) {
               cp.remove(xHandlerX);
           }
           ChannelHandler xHandler0 = cp.get("decoder");
           if (xHandler0 != null) {
               cp.remove(xHandler0);
           }
           ChannelHandler xHandler1 = cp.get("aggregator");
           if (xHandler1 != null) {
               if (xHandler1 instanceof AggregatorHandler) {
                   try {
                       cp.getContext(xHandler1).setAttachment(new ChannelState());
                   } catch (Exception exc) {
                   }
               }
               cp.remove(xHandler1);
           }
           ChannelHandler xHandler2 = cp.get("encoder");
           if (xHandler2 != null) {
               cp.remove(xHandler2);
           }
           ChannelHandler xHandler3 = cp.get("deflater");
           if (xHandler3 != null) {
               cp.remove(xHandler3);
           }

           ChannelHandler newHandler = null;
           if(tg == null) {
			  newHandler = new HttpForwardHandler(ctx2.getChannel(), NSIOServer.primaryHost, NSIOServer.primaryPort, hostOffset);
			  if(!isSitchView) {
			    ((HttpForwardHandler)newHandler).configure(true, sd, null);
			  }
			  else {
				 ((HttpForwardHandler)newHandler).configure(false, "", null);  
			  }
           }
           else {
   			  newHandler = new HttpForwardHandler(ctx2.getChannel(), (String)tg[0], (((int[])tg[1])[0]), hostOffset);
			  if(!isSitchView) {
				  ((HttpForwardHandler)newHandler).configure(true, sd, tg);
			  }
			  else {
				 ((HttpForwardHandler)newHandler).configure(false, "", tg);
			  }
           }
           final ChannelHandler newHandler1 = newHandler;

           if (cp.get("httperror") == null) {
               HttpProxyHandler x = new HttpProxyHandler();
               cp.addLast("httperror", x);
               newHandler = x;
           }
            
       	cp.addLast("handlerX", newHandler1);

           // The router is found by its pipeline name, handler5, because this method is static. A
           // RequestRouter there is marked with ChannelState before it is removed.
           ChannelHandler handler9 = cp.get("handler5");
           if (handler9 != null) {
               if (handler9 instanceof RequestRouter) {
                   try {
                       cp.getContext(handler9).setAttachment(new ChannelState());
                   } catch (Exception exc) {
                   }
               }
               cp.remove(handler9);
           }

        final UpstreamMessageEvent ume = new UpstreamMessageEvent(e2.getChannel(), mbuf, e2.getRemoteAddress());
        if(e2.getChannel().isOpen()) {
        	fireUpstream(cp, ctx2, newHandler, ume);
        }
    }

    /**
     * Forwards the request to the host in sd, given as "host" or "host:port". The URI is replaced
     * by end, and the Host header is rewritten to the punycode form of the host. Unless
     * rewriteHostHeader supplies a target, the forwarder goes to that host at the parsed port, so
     * sd "h:8443" targets port 8443.
     */
    public static boolean switchToForwardHandler(ChannelHandlerContext ctx2, MessageEvent e2, HttpRequest request, String sd, String end) {
        ChannelPipeline cp = null;
        Object con = ctx2.getAttachment();
        ctx2.setAttachment(null);
        ctx2.getChannel().setAttachment(null);
        cp = ctx2.getPipeline();
        WebSocketUtil.setChannelReadableSynced(e2.getChannel(), false);
        
        // A port that fails to parse leaves sd unchanged, ":..." part included, and sets tp to -1.
        int spp = sd.indexOf(":");
        int tp;
        if(spp >= 0) {
           try{
        	  tp = Integer.parseInt(sd.substring(spp + 1));
        	  sd = sd.substring(0, spp);
           }
           catch(Exception ex) {
        	   tp = -1;
           }
        }
        else {
        	tp = -1;
        }
        request.setUri(end);
        String myOrigin = RequestRelay.toRawRequest(e2.getMessage());
        String fin = NSIOServer.toPunycode(sd);
        Object[] gx1= new Object[1];
        gx1[0] = null;
        // rewriteHostHeader may store a {host, int[]{port}} target in gx1[0]. Only when it leaves
        // gx1[0] null is the default target built here.
        myOrigin = WebSocketUtil.rewriteHostHeader(myOrigin, fin, gx1);
        if(gx1[0] == null)
        {
        	Object[] xx1 = new Object[2];
        	gx1[0] = xx1;
        	xx1[0] = fin;
        	int[] yy1 = new int[1];
        	yy1[0] = tp;
        	// A tp of 0 or less, meaning no port or one that failed to parse, falls back to the
        	// port this channel accepted the connection on.
        	if(tp <= 0) {
        		yy1[0] = ((InetSocketAddress) ctx2.getChannel().getLocalAddress()).getPort();
        	}
            xx1[1] = yy1;
        }
	    Object[] xx2 = (Object[])gx1[0];
        byte[] ba3 = null;
        try{
           ba3 = myOrigin.getBytes("Cp1252");
           }
           catch(Exception ex)
       {
           ba3 = myOrigin.getBytes();
       }
           try{
         	  int rb = request.getContent().readableBytes();
         	  if(rb > 0) {
         		  byte[] ba3n = new byte[ba3.length + rb];
         		  System.arraycopy(ba3, 0, ba3n, 0, ba3.length);
         		  request.getContent().getBytes(request.getContent().readerIndex(), ba3n, ba3.length, rb);
         		  ba3 = ba3n;
         	  }
           }
           catch(Exception ex) { }
           
        ChannelBuffer mbuf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, ba3);
        if(con != null && (con instanceof PollingSession)) {
        	PollingSession ps = (PollingSession)con;
			if (ps.activeContext != null && ps.activeContext.equals(ctx2)) {
					synchronized(ps.channelLock){
						ps.activeContext = null;
					}
			}
			if (ps.postContext != null && ps.postContext.equals(ctx2)) {
					synchronized(ps.channelLock){
						ps.postContext = null;
					}
			}
        }

        // Headers removal & path extract
        int hostOffset = 0;
        int portRedirection = 0;
        String path = "";
        int mbLen = mbuf.readableBytes();
        short p1 = mbuf.getUnsignedByte(mbuf.readerIndex());
        short p2 = mbuf.getUnsignedByte(mbuf.readerIndex() + 1);

        int pos2 = FrameParser.matchRequestStart(p1, p2, mbuf, null);
        if (pos2 == 0) {
            pos2 = FrameParser.matchRequestLine(
                    p1,
                    p2,
                    mbLen > 2 ? mbuf.getUnsignedByte(mbuf.readerIndex() + 2) : -1, mbLen > 3 ? mbuf
                            .getUnsignedByte(mbuf.readerIndex() + 3) : -1, mbuf, mbLen, null);

            if (pos2 > 0) {
                portRedirection = FrameParser.versionAt(mbuf, pos2, mbLen);
            }
        } else {
            portRedirection = FrameParser.versionOf(mbLen > 5 ? mbuf.getUnsignedByte(mbuf.readerIndex() + 5) : -1,
                    mbLen > 6 ? mbuf.getUnsignedByte(mbuf.readerIndex() + 6) : -1, mbLen > 7 ? mbuf
                            .getUnsignedByte(mbuf.readerIndex() + 7) : -1);
        }

        if (portRedirection > 0) {
            int bbb = mbuf.readerIndex();
            for ( int i = pos2 + 4; i < mbLen; i++ ) {
                short b = mbuf.getUnsignedByte( bbb + i );

                if ( b == 47 ) {
                    hostOffset = i;
                    break;
                } else if ( b == 32 ) {
                    hostOffset = -i;
                    break;
                } else {
                	path += (char)b;
                }
            }
        }
		
        ChannelHandler tt = cp.get("httpcatch");
    	if(tt != null) {
    		cp.remove(tt);
    		((CatchHandler)tt).release();
    	}
    	
           ChannelHandler xHandler = cp.get("handler");
           if (xHandler != null) {
               cp.remove(xHandler);
           }
           ChannelHandler xHandlerX = cp.get("handlerX");
           if (xHandlerX != null) {
               cp.remove(xHandlerX);
           }
           ChannelHandler xHandler0 = cp.get("decoder");
           if (xHandler0 != null) {
               cp.remove(xHandler0);
           }
           ChannelHandler xHandler1 = cp.get("aggregator");
           if (xHandler1 != null) {
               if (xHandler1 instanceof AggregatorHandler) {
                   try {
                       cp.getContext(xHandler1).setAttachment(new ChannelState());
                   } catch (Exception exc) {
                   }
               }
               cp.remove(xHandler1);
           }
           ChannelHandler xHandler2 = cp.get("encoder");
           if (xHandler2 != null) {
               cp.remove(xHandler2);
           }
           ChannelHandler xHandler3 = cp.get("deflater");
           if (xHandler3 != null) {
               cp.remove(xHandler3);
           }

           HttpForwardHandler tWS = new HttpForwardHandler(ctx2.getChannel(), (String)xx2[0], (((int[])xx2[1])[0]), hostOffset);
           // Direct forwarding always configures the handler with false, "" and no target array,
           // whatever target was chosen above.
           tWS.configure(false, "", null); 
           ChannelHandler newHandler = tWS;

           if (cp.get("httperror") == null) {
               HttpProxyHandler x = new HttpProxyHandler();
               cp.addLast("httperror", x);
               newHandler = x;
           }
            
       	cp.addLast("handlerX", tWS);

           ChannelHandler handler9 = cp.get("handler5");
           if (handler9 != null) {
               if (handler9 instanceof RequestRouter) {
                   try {
                       cp.getContext(handler9).setAttachment(new ChannelState());
                   } catch (Exception exc) {
                   }
               }
               cp.remove(handler9);
           }

        final UpstreamMessageEvent ume = new UpstreamMessageEvent(e2.getChannel(), mbuf, e2.getRemoteAddress());
        if(e2.getChannel().isOpen()) {
        	fireUpstream(cp, ctx2, newHandler, ume);
        }
        // Returns true on every path that reaches this point, whether or not the channel was still
        // open for the replay.
        return true;
    }
	
    /**
     * Reads a one-character status code at index 6 of path and, after a following ':', a host key.
     * It then creates or updates the PollDispatch for this client address and local port. For
     * example, when path.substring(6) is "1:abc", statusCode is "1" and hsh is "abc". The reply is
     * always 200 with the status code as its body.
     */
    public static void registerClientXhr(ChannelHandlerContext ctx, String path, HttpRequest request) {
        String statusCode = "0";
        try{
           String suffix = path.substring(6);
           statusCode = suffix.substring(0,1);
           suffix = suffix.substring(1);
           
           if(suffix.startsWith(":")) {
        	   String hsh = suffix.substring(1);
        	   if(hsh.length() > 0) {
        		   // A host key that contains "/~~" has its trailing slashes removed and is
        		   // replaced by "localhost" plus the text from "/~~" on. Any other key goes
        		   // through FrameParser.decodeHost.
        		   int bp = hsh.indexOf("/~~");
        		   
        		   if(bp >= 0) {
        			   while(hsh.endsWith("/") || hsh.endsWith("\\")) {
        					hsh = hsh.substring(0, hsh.length() - 1);
        			   }
        			   hsh = "localhost" + hsh.substring(bp);
        		   }
        		   else {
        			  hsh = FrameParser.decodeHost(hsh);
        		   }
        		   
        		   HttpPipeline xss = (HttpPipeline)ctx.getPipeline();
        		   
        		   Object[] xssv = null;
        		   // For code "1", an entry under the RDPPORT_ prefix is preferred. Otherwise the
        		   // plain entry is used, unless its int[] at index 1 has a negative second value.
        		   if(statusCode.equals("1")) {
        			   xssv = NSIOServer.serverBalance.get("RDPPORT_" + hsh);
        		   }
        		   
        		   if(xssv == null) {
        			   xssv = NSIOServer.serverBalance.get(hsh);
        			   if(xssv != null) {
        				   if(xssv.length > 1) {
        					   if(statusCode.equals("1")) {
        		   				try {
        		   		   			int[] tt = (int[])xssv[1];
        		   		   			if(tt.length > 1 && tt[1] < 0) xssv = null;
        		   				}
        		   				catch(Exception ex) {}
        		   			   }
        				   }
        			   }
        		   }
        		   
        	       if(xssv != null) {
        	    	  String key = statusCode + (NSIOServer.useLoopback ? "127.0.0.1" : xss.clientHost) + xss.localPort;
                  	  PollDispatch pd = NSIOServer.pollDispatches.get(key);
                      if(pd != null) {
                          pd.update(xssv);
                      }
                      else {
                    	 NSIOServer.pollDispatches.put(key, new PollDispatch(key, xssv));
                      }
        	       }
        	       else {
        				// When no server entry was found, code "1" still registers printLinkPair
        				// if portSuffixFlag is set.
        				if(NSIOServer.portSuffixFlag && statusCode.equals("1")) {
            	    	  String key = statusCode + (NSIOServer.useLoopback ? "127.0.0.1" : xss.clientHost) + xss.localPort;
            	    	  PollDispatch pd = NSIOServer.pollDispatches.get(key);
                          if(pd != null) {
                              pd.update(NSIOServer.printLinkPair);
                          }
                          else {
                        	 NSIOServer.pollDispatches.put(key, new PollDispatch(key, NSIOServer.printLinkPair));
                          }
        				}
        	       }
        	   }
           }
       }catch(Exception s) {
       }
		// The response is sent even after a parse failure. If path is shorter than 7 characters,
		// the body is the initial "0".
		Channel ch = ctx.getChannel();

		try {
			// The reply carries CORS headers for the request (or "*" when there is no request),
			// no-cache headers and keep-alive off. The channel closes after the write.
			if (ch.isOpen()) {
				HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
				if(request != null) {
					WebSocketUtil.addCorsHeader(request, ctx, res);
				}
				else {
					res.headers().add("Access-Control-Allow-Origin", "*");
				}
				res.headers().add("Content-Type", "text/plain; charset=UTF-8");
				org.jboss.netty.a.a.a.FileServerHandler.setExpiresHeaders(res, 0, "no-cache, no-store, must-revalidate, ");
				HttpHeaders.setKeepAlive(res, false);
				res.setContent(ChannelBuffers.copiedBuffer(statusCode, CharsetUtil.UTF_8));
				HttpHeaders.setContentLength(res, res.getContent().readableBytes());
				ch.write(res).addListener(WebSocketUtil.createCloseListener());
			}
		} catch (Exception error) {
		}
    }

    /**
     * Overridden empty, so interest-change events stop here instead of being passed further
     * upstream.
     */
    @Override
    public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent cse) {
    }
    
    /**
     * Acts when the channel becomes readable again. A WebSocket session with a polling state is
     * sent key event 1, and a polling session's monitor is notified. The unreadable case and
     * attachments that are not sessions are ignored.
     */
    @Override
    public final void handleStateChange(ChannelHandlerContext ctx, boolean isReadable) {
   	 if(isReadable && ctx.getAttachment() instanceof Session) {
   		Session session = (Session)ctx.getAttachment();
   		 if(session instanceof WebSocketSession) {
   			 if(session.getPollingState() != null) {
   				 try {
   					 session.getPollingState().sendKeyEvent(1);
   				 }
   				 catch(Exception ex){}
   			 }
   		 }
   		 else if(session instanceof PollingSession) {
   			 ((PollingSession)session).notifyMonitor();
   		 }    			 
   	 }
      }

     /**
      * Does nothing for ConnectionHook; the heartbeat threads stop only through stopHeartbeats.
      */
     @Override
     public final void stop() {
     }}
