/*
 * Sets up one browser session for a remote desktop connection on a thread of its own. run reads an
 * argument array of flag/value pairs whose last element is the target host, optionally prefixed
 * with vnc:, rdp: or hyperv:. It edits that array in place as it goes: it decodes Base64 values,
 * trims and probes print server URLs, and turns web credential or logon ticket names into a
 * Windows user, password, domain and command line. Rejected input is answered by sending a
 * W.errorLateLogon or similar script to the browser, pausing, closing the client and returning.
 * When -H names a session still listed in RequestRouter.sessionsByKey, the new connection is
 * handed over to that session. Otherwise run checks version, memory and access lists, applies
 * settings.js defaults, sets up printing and folders, builds an RdpSession or VncSession and
 * connects; afterwards it unhooks the client from the shared registries and deletes per-computer
 * folders that no remaining session uses.
 */
package com.selranex.socketjw;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.Log;
import com.selranex.socketjw.codec.Base64;
import com.vnc.client.VncSession;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpRequest;
import rdp.client.session.RdpSession;

/**
 * Holds the launch state of one session for a single run. run clears client through releaseClient
 * on its error exits and at the end of teardown, so an instance serves one launch only.
 */
final class SessionLauncher implements Runnable
{
    /**
     * Browser-side session being launched. Nearly every step of run reads it, and it is set to
     * null once run is done with it.
     */
    private Session client;
    /**
     * Flag/value pairs with the connection target in the last slot. run edits entries in place, so
     * the caller's array sees those edits until run swaps in a copy; flags are inserted by
     * building a new array two slots longer.
     */
    private String[] args;
    /**
     * Startup script for the browser. W.setVnc(); is appended for VNC and Hyper-V, and the script
     * is later stored on the remote session as its initScript for replay when a session is
     * resumed.
     */
    private String script;
    /**
     * Script prefix that has to reach the browser exactly once, in front of whatever run sends
     * first; takePendingScript hands it out.
     */
    private String pendingScript;
    /**
     * File separator read from NSIOServer.fileSeparator when the launcher is built; the download5
     * folder paths are joined with it.
     */
    private String separator;
    
    /**
     * Stores the caller's array reference rather than a copy, so edits that run makes in place to
     * args are visible to whoever passed it in.
     */
    SessionLauncher(final Session client, final String[] args, final String script, final String pendingScript) {
        this.separator = NSIOServer.fileSeparator;
        this.client = client;
        this.args = args;
        this.script = script;
        this.pendingScript = pendingScript;
    }
    
    /**
     * Separator captured at construction, so every download5 path built through this getter uses
     * the same form.
     */
    private String getSeparator() {
        return this.separator;
    }
    
    /**
     * Drops the session reference after an early exit. Each caller returns right afterwards, so no
     * later step of run reads the null.
     */
    private void releaseClient() {
        this.client = null;
    }
    
    /**
     * Returns the pending prefix and leaves an empty string behind, so only the first send gets
     * the prefix. Example: with pending A; the call takePendingScript() + "B;" yields A;B; and any
     * later call adds nothing.
     */
    private String takePendingScript() {
        final String script = this.pendingScript;
        this.pendingScript = "";
        return script;
    }
    
    private static String jsStringContent(final String value) {
        final StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); ++i) {
            final char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            }
            else {
                sb.append(String.format("\\u%04x", (int)c));
            }
        }
        return sb.toString();
    }
    
    /**
     * Runs the launch from start to end on this thread. Flags are parsed in two passes, and a
     * failing check sends an error script and returns early. A resumed session is handed over and
     * returns. A new session connects and stays in the connect loop until the remote side ends.
     * Teardown and folder cleanup below run only for new sessions, or after an exception, because
     * the resume and error paths return before reaching them.
     */
    @Override
    public final void run() {
        // Feature flags filled from the arguments: yesKey from -K, no9Key from -9, bFlag from -B
        // and yes5Key from -5. oFlag is set later, when the user part of folder names is blanked
        // for -O no, VNC or Hyper-V.
        boolean yesKey = false;
        boolean no9Key = false;
        boolean oFlag = false;
        boolean bFlag = false;
        boolean yes5Key = false;
        // Protocol chosen by the target prefix; RDP is assumed when neither flag is set.
        boolean isVnc = false;
        boolean isHyperv = false;
        // Virtual machine id, kept only when it is exactly 36 characters long.
        String hypervVmid = "";
        String hash = this.args[this.args.length - 1];
        String w88translation = "";
        String userNameOptLog = "";
        if (hash.toLowerCase().startsWith("vnc:")) {
            isVnc = true;
            hash = hash.substring(4);
        }
        else if (hash.toLowerCase().startsWith("rdp:")) {
            hash = hash.substring(4);
        }
        else if (hash.toLowerCase().startsWith("hyperv:")) {
            final String tip = hash.substring(7);
            final int i = tip.indexOf(":");
            if (i >= 0) {
                hypervVmid = tip.substring(0, i);
                if (hypervVmid.length() == 36) {
                    isHyperv = true;
                    hash = tip.substring(i + 1);
                    if (hash.length() <= 0) {
                        hash = "127.0.0.1";
                    }
                }
                else {
                    hypervVmid = "";
                }
            }
            else if (tip.length() == 36) {
                isHyperv = true;
                hypervVmid = tip;
                hash = "127.0.0.1";
            }
        }
        // Stored back so that every later reader of the last slot, including the connect call,
        // sees the host without its prefix.
        this.args[this.args.length - 1] = hash;
        // Slot of the -p value in args, and the decoded text of that value. The text is compared
        // with the WebPassword from the credentials and is passed to VncSession; the slot later
        // receives the resolved Windows password.
        int indexPort = -1;
        String booleanPort = "";
        final String handlerPort = "";
        if (isVnc || isHyperv) {
            this.script = this.script + "W.setVnc();";
        }
        // Filled once the remote session object is built; cleanup reads the RDP user name from it.
        RemoteSession objRemote = null;
        String computerName = "";
        String urlBase = "";
        String hashClient = "";
        // Session found through the -H hash. When it is non-null, the launch resumes that session
        // instead of starting a new one, and several checks and rewrites are skipped.
        Session origClient = null;
        PrintJob printJob = null;
        String uarg = "";
        boolean bPrint = false;
        String userName = "";
        String strOptUserLog = "";
        boolean isNiceUserIni = true;
        // Holds the file separator; it is used to collapse doubled separators in BASEPATH and to
        // join the download5 folder paths.
        final String userNameOptLog2 = NSIOServer.fileSeparator;
        // Sixteen-char mask of '0' and '1' from -J, one char per tile of the key image. The
        // all-zero default draws every tile from the second source image.
        String gotResourcePrint = "0000000000000000";
        // The print and download root comes from the client and falls back to the server base
        // directory when empty. One trailing slash or backslash is removed so that joins add
        // exactly one separator, e.g. C:\data\ becomes C:\data.
        String basePrintPath = this.client.getPrintBasePath();
        if (basePrintPath.length() <= 0) {
            basePrintPath = NSIOServer.getBaseDir();
        }
        if (basePrintPath.endsWith("\\") || basePrintPath.endsWith("/")) {
            basePrintPath = basePrintPath.substring(0, basePrintPath.length() - 1);
        }
        // BASEPATH is basePrintPath passed through WebSocketUtil.replaceAll2 with the doubled and
        // the single separator. It is the root of the download5 folders and the prefix that the
        // path check below compares against.
        final String BASEPATH = WebSocketUtil.replaceAll2(basePrintPath, userNameOptLog2 + userNameOptLog2, userNameOptLog2);
        // Maximum polling response size from -W. It defaults to 40000 and is raised to at least
        // 10000.
        int liveTime = 40000;
        // Printing stays on unless -X no, VNC, Hyper-V, disabled print jobs or a settings.js
        // default turns it off.
        boolean isPrint = true;
        // Counts -Y occurrences so that only the first print server argument is processed.
        int scrollBuf = 0;
        // Domain and command line read from a web credentials section; for new sessions they are
        // written into -d and -C later.
        String strAdditional = "";
        String strCMDLN = "";
        // Deferred failure: logon checks record the browser script and the log text here. A single
        // check after parsing reports them, and only for new sessions.
        String strError = "";
        String strErrorScript = "";
        // Print folder data handed to the RDP engine when no print job thread is used. Slots 3 and
        // 4 hold the print5 and prints folders that are removed at the end.
        String[] strData = null;
        // Set to 1 when the print server URL was rewritten; it reaches the engine as strData slot
        // 6.
        int isAddressChanged = 0;
        // Highest logon kind reached: 0 plain login, 1 web credentials file, 2 logon ticket. It is
        // checked against NSIOServer.logonTypeAllowance.
        int loginType = 0;
        String hack = "";
        // Clock reading of the original session, taken during the first pass. Subtracting the
        // original's last refresh time from it gives refreshDelay.
        long timeClient = 0L;
        // The whole launch runs only with a print job map and a non-empty argument array;
        // otherwise control drops to the wrong-arguments reply at the end of run.
        if (ServerState.printJobs != null && this.args != null && this.args.length > 0) {
            try {
                if (ServerState.printJobs != null) {
                    // First pass, stepping two at a time from slot 0 and stopping before the
                    // target. It has to find -H before the second pass, because -Y, -M and -u
                    // behave differently for a resumed session. It also decodes -d and -p so that
                    // later steps see plain text.
                    for (int i = 0; i < this.args.length - 1; i += 2) {
                        if (this.args[i].equals("-H")) {
                            // The value slot must exist and must not be the target slot; e.g. with
                            // args length 5 the value index may be at most 3.
                            if (i + 1 < this.args.length - 1 && this.args[i + 1].length() > 0) {
                                hashClient = this.args[i + 1];
                                if (hashClient.length() > 0) {
                                    // An empty or unknown hash leaves origClient null, which means
                                    // a new session.
                                    origClient = RequestRouter.sessionsByKey.get(hashClient);
                                    if (origClient != null) {
                                        timeClient = origClient.getClock().now();
                                    }
                                }
                            }
                        }
                        else if (this.args[i].equals("-d")) {
                            if (i + 1 < this.args.length - 1 && this.args[i + 1].length() > 0) {
                                try {
                                    // A value that is not valid Base64 or UTF-8 stays as sent,
                                    // because the exception is dropped.
                                    this.args[i + 1] = new String(Base64.decode(this.args[i + 1]), "UTF-8");
                                }
                                catch (Exception ex) {}
                            }
                        }
                        else if (this.args[i].equals("-p") && i + 1 < this.args.length - 1) {
                            // The -p slot is recorded even when its value is empty. The second
                            // pass's -p branch does not decode, so the value is decoded exactly
                            // once.
                            indexPort = i + 1;
                            if (this.args[indexPort].length() > 0) {
                                try {
                                    this.args[indexPort] = new String(Base64.decode(this.args[indexPort]), "UTF-8");
                                }
                                catch (Exception ex) {}
                            }
                            booleanPort = this.args[indexPort];
                        }
                    }
                    // Second pass, one slot at a time. Each recognised flag moves i past its own
                    // value, and the final else skips the value of any other flag, so flags and
                    // values stay aligned.
                    for (int i = 0; i < this.args.length - 1; ++i) {
                        if (this.args[i].equals("-g")) {
                            ++i;
                            if (i < this.args.length - 1) {
                                // Geometry comes as WIDTHxHEIGHT, optionally followed by ';' and
                                // more text that is ignored, e.g. 1024x768;96 becomes 1024x768.
                                String strGeo = this.args[i];
                                final int pos = strGeo.indexOf(";");
                                if (pos >= 0) {
                                    strGeo = strGeo.substring(0, pos);
                                }
                                final int posX = strGeo.indexOf("x");
                                String geoScript = "";
                                boolean geoFailed = false;
                                if (posX >= 0) {
                                    final String strGeoX = strGeo.substring(0, posX);
                                    final String strGeoY = strGeo.substring(posX + 1);
                                    int intGeoX = 0;
                                    int intGeoY = 0;
                                    // A part that does not parse stays 0 and so fails the size
                                    // test. Example: 1024x yields height 0, and the browser is
                                    // asked to reset its window name and reload.
                                    try {
                                        intGeoX = Integer.parseInt(strGeoX);
                                        intGeoY = Integer.parseInt(strGeoY);
                                    }
                                    catch (Exception ex) {}
                                    // Either side below 50 pixels counts as a broken window size.
                                    if (intGeoX < 50 || intGeoY < 50) {
                                        geoFailed = true;
                                        geoScript = "W.resetWinname();W.R_E_L();";
                                        Log.write("Exception dimensions, try to reload! " + this.args[i]);
                                    }
                                }
                                else {
                                    geoFailed = true;
                                    geoScript = "W.errorLateLogon(20);";
                                }
                                // Failure exit shared by many checks. The error script goes out
                                // with the pending prefix, and a timed wait on a local object that
                                // nothing else can notify pauses for 2.5 s. Then the client is
                                // closed and released.
                                if (geoFailed) {
                                    this.client.send(takePendingScript() + geoScript, false);
                                    final Object mo = new Object();
                                    try {
                                        synchronized (mo) {
                                            mo.wait(2500L);
                                        }
                                    }
                                    catch (Exception ex) {}
                                    this.client.close();
                                    this.releaseClient();
                                    return;
                                }
                            }
                        }
                        else if (this.args[i].equals("-n")) {
                            // A computer name is accepted when it is non-empty, is not '.', and
                            // either has no leading dot or, with one, is 15 to 18 chars long with
                            // no further dot. Example: .ABCDEFGHIJKLMN passes, while .AB.CD fails.
                            // Accepted names are upper-cased in place.
                            ++i;
                            if (i < this.args.length - 1) {
                                computerName = this.args[i];
                                boolean strError2 = false;
                                if (computerName.length() > 0 && !computerName.equals(".") && (!computerName.startsWith(".") || computerName.length() >= 15 && computerName.length() <= 18 && computerName.indexOf(".", 1) < 0)) {
                                    computerName = computerName.toUpperCase();
                                    this.args[i] = computerName;
                                }
                                else {
                                    strError2 = true;
                                }
                                // A rejected name ends the launch with error 31 after the usual
                                // 2.5 s pause.
                                if (strError2) {
                                    Log.write("Lame computer name: " + computerName);
                                    this.client.send(takePendingScript() + "W.errorLateLogon(31, \"<br />Computer name failure\");", false);
                                    final Object mo2 = new Object();
                                    try {
                                        synchronized (mo2) {
                                            mo2.wait(2500L);
                                        }
                                    }
                                    catch (Exception ex) {}
                                    this.client.close();
                                    this.releaseClient();
                                    return;
                                }
                            }
                        }
                        else if (this.args[i].equals("-W")) {
                            // Reads the value after its first char, then the number after ':'.
                            // Example: w:30000 gives 30000, and w:5000 is raised to 10000. Without
                            // ':' the current value stays, and a number that does not parse resets
                            // it to 40000.
                            ++i;
                            if (i < this.args.length - 1) {
                                try {
                                    final String strSize = this.args[i].substring(1);
                                    final int pos3 = strSize.indexOf(":");
                                    if (pos3 >= 0 && (liveTime = Integer.parseInt(strSize.substring(pos3 + 1))) < 10000) {
                                        liveTime = 10000;
                                    }
                                }
                                catch (Exception ex) {
                                    liveTime = 40000;
                                }
                            }
                        }
                        else if (this.args[i].equals("-p")) {
                            // The second-pass -p branch only refreshes the slot and text, because
                            // the value was already decoded in the first pass.
                            ++i;
                            if (i < this.args.length - 1) {
                                indexPort = i;
                                booleanPort = this.args[i];
                            }
                        }
                        else if (this.args[i].equals("-K")) {
                            ++i;
                            if (i < this.args.length - 1) {
                                // -K yes selects the mobile column of the settings.js defaults
                                // instead of the pc column.
                                yesKey = this.args[i].equalsIgnoreCase("yes");
                            }
                        }
                        else if (this.args[i].equals("-Y")) {
                            ++scrollBuf;
                            ++i;
                            if (scrollBuf > 1) {
                                Log.write("-Y parameter to oft");
                            }
                            else if (!isVnc && !isHyperv && i < this.args.length - 1 && origClient == null) {
                                String strPrintUser = "";
                                final String strPrintArg = this.args[i];
                                // Text after the last [()] marker is a separate print user URL and
                                // is cut off the server value. When present, that URL becomes
                                // urlBase in place of the server address.
                                final int posUser = strPrintArg.lastIndexOf("[()]");
                                if (posUser >= 0) {
                                    strPrintUser = strPrintArg.substring(posUser + 4);
                                    this.args[i] = strPrintArg.substring(0, posUser);
                                    // strip surplus ports from the print server address
                                    for (int count = 0; count < 10; ++count) {
                                        try {
                                            final String strServerTmp = strPrintUser;
                                            final int posPort = strPrintUser.indexOf(":", 6);
                                            if (posPort < 0) {
                                                break;
                                            }
                                            final int posSlash = strServerTmp.indexOf("/", posPort);
                                            if (posSlash >= 0) {
                                                final String strServerPart = strServerTmp.substring(0, posSlash);
                                                final int point = strServerPart.lastIndexOf(":");
                                                if (strServerPart.indexOf(":", 6) == point || point < 0) {
                                                    break;
                                                }
                                                final String strFixed = strServerPart.substring(0, point) + "/";
                                                strPrintUser = strFixed + strPrintUser.substring(strServerPart.length());
                                                Log.write("Print server error, to many ports given: " + strServerPart + "\r\nFIXED TO: " + strFixed);
                                            }
                                            else {
                                                final int point = strServerTmp.lastIndexOf(":");
                                                if (strServerTmp.indexOf(":", 6) == point || point < 0) {
                                                    break;
                                                }
                                                final String strFixed = strServerTmp.substring(0, point);
                                                strPrintUser = strFixed;
                                                Log.write("Print server error, to many ports given: " + strServerTmp + "\r\nFIXED TO: " + strFixed);
                                            }
                                        }
                                        catch (Exception ex) {
                                            break;
                                        }
                                    }
                                }
                                // The same port trimming is applied to the server URL itself, for
                                // at most ten rounds, and it ends on any exception.
                                for (int count = 0; count < 10; ++count) {
                                    try {
                                        final String strServerTmp = this.args[i];
                                        final int posPort = strServerTmp.indexOf(":", 6);
                                        if (posPort < 0) {
                                            break;
                                        }
                                        final int posSlash = strServerTmp.indexOf("/", posPort);
                                        if (posSlash >= 0) {
                                            final String strServerPart = strServerTmp.substring(0, posSlash);
                                            final int point = strServerPart.lastIndexOf(":");
                                            if (strServerPart.indexOf(":", 6) == point || point < 0) {
                                                break;
                                            }
                                            final String strFixed = strServerPart.substring(0, point) + "/";
                                            this.args[i] = strFixed + this.args[i].substring(strServerPart.length());
                                            Log.write("Server error, to many ports given: " + strServerPart + "\r\nFIXED TO: " + strFixed);
                                        }
                                        else {
                                            final int point = strServerTmp.lastIndexOf(":");
                                            if (strServerTmp.indexOf(":", 6) == point || point < 0) {
                                                break;
                                            }
                                            final String strFixed = strServerTmp.substring(0, point);
                                            this.args[i] = strFixed;
                                            Log.write("Server error, to many ports given: " + strServerTmp + "\r\nFIXED TO: " + strFixed);
                                        }
                                    }
                                    catch (Exception ex) {
                                        break;
                                    }
                                }
                                // A loopback print server with no separate print user is probed
                                // locally. An https URL is first tried as http, with at most one
                                // retry in its original https form.
                                if (strPrintUser.length() <= 0 && (this.args[i].startsWith("http://localhost:") || this.args[i].startsWith("https://localhost:") || this.args[i].startsWith("http://127.") || this.args[i].startsWith("https://127."))) {
                                    final String strServerHtml = this.args[i];
                                    if (this.args[i].startsWith("https:")) {
                                        this.args[i] = "http:" + this.args[i].substring(6);
                                    }
                                    int attempt = 0;
                                    while (attempt < 2) {
                                        // The host runs from after // to the next ':'; a URL with
                                        // no port ends the probe without changes.
                                        final int posHost = this.args[i].indexOf("//", 1) + 2;
                                        int posColon = this.args[i].indexOf(":", posHost);
                                        if (posColon < 0) {
                                            break;
                                        }
                                        String host = this.args[i].substring(posHost, posColon);
                                        // A configured local print host replaces the host in the
                                        // URL before probing.
                                        if (NSIOServer.localPrintHost.length() > 0) {
                                            this.args[i] = WebSocketUtil.replaceFirst(this.args[i], host + ":", NSIOServer.localPrintHost + ":");
                                            host = NSIOServer.localPrintHost;
                                            posColon = this.args[i].indexOf(":", posHost);
                                        }
                                        String portText = this.args[i].substring(posColon + 1);
                                        final int posPath = portText.indexOf("/");
                                        if (posPath >= 0) {
                                            portText = portText.substring(0, posPath);
                                        }
                                        int port;
                                        try {
                                            port = Integer.parseInt(portText);
                                        }
                                        catch (Exception ex) {
                                            port = -1;
                                        }
                                        // A port that is missing, zero or not a number stops the
                                        // probe.
                                        if (port <= 0) {
                                            break;
                                        }
                                        // Results are cached per port number. A cached URL
                                        // replaces the argument directly and counts as an address
                                        // change when it differs.
                                        final String valuePort = NSIOServer.printServerCache.get(new StringBuilder().append(port).toString());
                                        if (valuePort != null) {
                                            final String valueInt = this.args[i];
                                            this.args[i] = valuePort;
                                            if (!this.args[i].equals(valueInt)) {
                                                Log.write("Printing server address changed " + valueInt + " and real " + this.args[i]);
                                                isAddressChanged = 1;
                                            }
                                            break;
                                        }
                                        Log.write("Check ping local server: " + ((NSIOServer.localPrintHost.length() > 0) ? NSIOServer.localPrintHost : "127.0.0.1") + ":" + port);
                                        // For a reachable port, the text served at /w0jw/ must
                                        // equal NSIOServer.localPrintId for the URL to be moved to
                                        // the default host and port. Other content leaves the URL
                                        // unchanged.
                                        if (NSIOServer.isHostReachable((NSIOServer.localPrintHost.length() > 0) ? NSIOServer.localPrintHost : "127.0.0.1", port)) {
                                            final String strBasePrint = NSIOServer.localPrintId;
                                            final String localLink = this.args[i] + "/w0jw/";
                                            Log.write("Read local print link: " + localLink);
                                            final ByteArrayOutputStream response = WebSocketUtil.downloadUrl(localLink);
                                            if (response != null) {
                                                if (response.toString().equals(strBasePrint) && strBasePrint.length() > 0) {
                                                    final String valueInt = this.args[i];
                                                    this.args[i] = WebSocketUtil.replaceFirst(this.args[i], host + ":" + port, NSIOServer.defaultHost + ":" + NSIOServer.defaultPort);
                                                    Log.write("Printing server matches " + valueInt + " and real " + this.args[i]);
                                                    isAddressChanged = 1;
                                                }
                                                else {
                                                    Log.write("Printing server unchanged " + this.args[i]);
                                                }
                                            }
                                            else {
                                                // No reply from a reachable port: an https original
                                                // gets one more try as https. Otherwise the URL is
                                                // switched to http and moved to the default host and
                                                // port.
                                                if (strServerHtml.startsWith("https://") && attempt <= 0) {
                                                    this.args[i] = strServerHtml;
                                                    ++attempt;
                                                    continue;
                                                }
                                                if (this.args[i].startsWith("https://")) {
                                                    this.args[i] = "http://" + this.args[i].substring(8);
                                                }
                                                final String oldPort = this.args[i];
                                                this.args[i] = WebSocketUtil.replaceFirst(this.args[i], host + ":" + port, NSIOServer.defaultHost + ":" + NSIOServer.defaultPort);
                                                Log.write("Potential webserver is not of html5 type\r\nFix port " + oldPort + " and real " + this.args[i]);
                                                isAddressChanged = 1;
                                            }
                                        }
                                        else {
                                            // An unreachable local port is moved to the default
                                            // host and port.
                                            final String valueInt = this.args[i];
                                            this.args[i] = WebSocketUtil.replaceFirst(this.args[i], host + ":" + port, NSIOServer.defaultHost + ":" + NSIOServer.defaultPort);
                                            Log.write("Printing server fixed port " + valueInt + " and real " + this.args[i]);
                                            isAddressChanged = 1;
                                        }
                                        // The first result stored for a port wins; later probes of
                                        // the same port do not overwrite it.
                                        synchronized (ServerState.printLock) {
                                            if (NSIOServer.printServerCache.get(new StringBuilder().append(port).toString()) == null) {
                                                NSIOServer.printServerCache.put(new StringBuilder().append(port).toString(), this.args[i]);
                                            }
                                        }
                                        break;
                                    }
                                }
                                else {
                                    // Remote print servers are cached by full URL. A missing entry
                                    // triggers a probe, and an entry starting with http replaces
                                    // the URL. An empty entry, left by an earlier failed probe,
                                    // keeps the URL unchanged without probing again.
                                    final String subfolderLink = this.args[i] + "/w0j/subfolder";
                                    final String key = this.args[i];
                                    final String strValueSrv = NSIOServer.printServerCache.get(this.args[i]);
                                    if (strValueSrv == null) {
                                        ByteArrayOutputStream os = null;
                                        final int posHost = this.args[i].indexOf("//", 1) + 2;
                                        final int posColon = this.args[i].indexOf(":", posHost);
                                        if (posColon >= 0) {
                                            String hostOnly = this.args[i].substring(posHost, posColon);
                                            String remotePortText = this.args[i].substring(posColon + 1);
                                            final int posPath = remotePortText.indexOf("/");
                                            if (posPath >= 0) {
                                                remotePortText = remotePortText.substring(0, posPath);
                                            }
                                            int remotePort;
                                            try {
                                                remotePort = Integer.parseInt(remotePortText);
                                            }
                                            catch (Exception ex) {
                                                remotePort = -1;
                                            }
                                            int indMult = hostOnly.indexOf("/");
                                            if (indMult == -1) {
                                                indMult = hostOnly.indexOf("\\");
                                            }
                                            if (indMult >= 0) {
                                                hostOnly = hostOnly.substring(0, indMult);
                                            }
                                            if (remotePort > 0 && hostOnly.length() > 0) {
                                                Log.write("Check ping remote server: " + hostOnly + ":" + remotePort);
                                                if (NSIOServer.isHostReachable(hostOnly, remotePort)) {
                                                    Log.write("Read print link: " + subfolderLink);
                                                    os = WebSocketUtil.downloadUrl(subfolderLink);
                                                }
                                                else {
                                                    // When the port is unreachable, the fallback is 80,
                                                    // or 443 for https. If the URL already uses that
                                                    // port, the port of the connection target is tried
                                                    // instead, e.g. target host:3389 gives 3389. With no
                                                    // usable target port, nothing more is tried.
                                                    int fallbackPort = 80;
                                                    if (this.args[i].startsWith("https:")) {
                                                        fallbackPort = 443;
                                                    }
                                                    if (fallbackPort != remotePort) {
                                                        Log.write("Check ping failed, try default port: " + hostOnly + ":" + fallbackPort);
                                                    }
                                                    else {
                                                        final int posRdpPort = this.args[this.args.length - 1].indexOf(":", 0);
                                                        if (posRdpPort >= 0) {
                                                            int int_rdp;
                                                            try {
                                                                int_rdp = Integer.parseInt(this.args[this.args.length - 1].substring(posRdpPort + 1));
                                                            }
                                                            catch (Exception ex) {
                                                                int_rdp = 0;
                                                            }
                                                            if (int_rdp > 0 && int_rdp < 65536) {
                                                                fallbackPort = int_rdp;
                                                                Log.write("Check ping failed, try rdp port: " + hostOnly + ":" + fallbackPort);
                                                            }
                                                        }
                                                    }
                                                    // A reachable fallback port is written into the URL,
                                                    // and the subfolder link is read from there.
                                                    if (fallbackPort != remotePort && NSIOServer.isHostReachable(hostOnly, fallbackPort)) {
                                                        final String valueInt2 = this.args[i];
                                                        this.args[i] = WebSocketUtil.replaceFirst(this.args[i], hostOnly + ":" + remotePort, hostOnly + ":" + fallbackPort);
                                                        Log.write("Printing remote server fixed port " + valueInt2 + " and real " + this.args[i]);
                                                        final String fixedLink = this.args[i] + "/w0j/subfolder";
                                                        Log.write("Read print link: " + fixedLink);
                                                        os = WebSocketUtil.downloadUrl(fixedLink);
                                                    }
                                                    else {
                                                        Log.write("Failed to read print link: " + subfolderLink);
                                                    }
                                                }
                                            }
                                        }
                                        if (os != null) {
                                            final String strMask = os.toString();
                                            if (strMask.length() > 1 && (strMask.endsWith("/") || strMask.endsWith("\\"))) {
                                                if (!this.args[i].endsWith("/")) {
                                                    this.args[i] = this.args[i] + "/";
                                                }
                                                this.args[i] = this.args[i] + strMask.substring(0, strMask.length() - 1);
                                                Log.write("Fixed print subpath: " + this.args[i]);
                                            }
                                            else {
                                                Log.write("No print subpath used: " + this.args[i]);
                                            }
                                            synchronized (ServerState.printLock) {
                                                String var_pi = NSIOServer.printServerCache.get(key);
                                                if (var_pi != null && var_pi.length() <= 0) {
                                                    var_pi = null;
                                                    NSIOServer.printServerCache.remove(key);
                                                }
                                                if (var_pi == null) {
                                                    NSIOServer.printServerCache.put(key, this.args[i]);
                                                }
                                            }
                                        }
                                        else {
                                            // Nothing could be read, so an empty entry marks this
                                            // URL and later launches skip the probe.
                                            synchronized (ServerState.printLock) {
                                                if (NSIOServer.printServerCache.get(key) == null) {
                                                    NSIOServer.printServerCache.put(key, "");
                                                }
                                            }
                                        }
                                    }
                                    else if (strValueSrv.length() > 0 && strValueSrv.startsWith("http")) {
                                        this.args[i] = strValueSrv;
                                        Log.write("Fixed print subpath: " + this.args[i]);
                                    }
                                }
                                // urlBase becomes the base of the print job URLs built after
                                // parsing.
                                urlBase = this.args[i];
                                if (strPrintUser.length() > 0) {
                                    urlBase = strPrintUser;
                                }
                            }
                        }
                        else if (this.args[i].equals("-H")) {
                            // -H was already read in the first pass; this keeps the slot aligned
                            // and records the same hash.
                            ++i;
                            if (i < this.args.length - 1) {
                                hashClient = this.args[i];
                            }
                        }
                        else if (this.args[i].equals("-M")) {
                            // -M carries the browser client version, which must equal v6.60
                            // further down.
                            ++i;
                            if (i < this.args.length - 1) {
                                uarg = this.args[i];
                                if (origClient == null) {
                                    Log.write("Version recognized: " + uarg);
                                }
                            }
                        }
                        else if (this.args[i].equals("-5")) {
                            // -5 yes keeps a print job thread from being started for this session.
                            ++i;
                            if (i < this.args.length - 1) {
                                yes5Key = this.args[i].equalsIgnoreCase("yes");
                            }
                        }
                        else if (this.args[i].equals("-X")) {
                            ++i;
                            if (i < this.args.length - 1) {
                                // Printing stays enabled for any value other than no, compared
                                // without case.
                                isPrint = !this.args[i].equalsIgnoreCase("no");
                            }
                        }
                        else if (this.args[i].equals("-B")) {
                            ++i;
                            if (i < this.args.length - 1) {
                                // -B counts as yes only when the value starts with yes1, e.g. yes1
                                // or yes10. It is one condition for the lower 50 MB memory floor.
                                bFlag = this.args[i].startsWith("yes1");
                            }
                        }
                        else if (this.args[i].equals("-D")) {
                            ++i;
                            if (i < this.args.length - 1) {
                                // -D yes is passed to the print job. At the end of run it also
                                // deletes download folders that no other session uses.
                                bPrint = this.args[i].equalsIgnoreCase("yes");
                            }
                        }
                        else if (this.args[i].equals("-J")) {
                            ++i;
                            // Only a value of exactly 16 chars replaces the tile mask; anything
                            // else keeps the default.
                            if (i < this.args.length - 1 && this.args[i].length() == 16) {
                                gotResourcePrint = this.args[i];
                            }
                        }
                        else if (this.args[i].equals("-@")) {
                            // Skips its value and writes a fixed line to the log.
                            ++i;
                            Log.write("By Jane Doe - jane.doe@mail.example");
                        }
                        else if (this.args[i].equals("-9")) {
                            ++i;
                            if (i < this.args.length - 1) {
                                // -9 yes drops the domain when the user name holds '@' after its
                                // first char.
                                no9Key = this.args[i].equalsIgnoreCase("yes");
                            }
                        }
                        else if (this.args[i].equals("-O")) {
                            ++i;
                            // -O no blanks the user part of folder names and sets oFlag.
                            if (i < this.args.length - 1 && this.args[i].equalsIgnoreCase("no")) {
                                isNiceUserIni = false;
                            }
                        }
                        else if (this.args[i].equals("-u")) {
                            // -u is the user name. It may name a web credentials section or a
                            // logon ticket, which this branch resolves into Windows logon data.
                            ++i;
                            if (i < this.args.length - 1) {
                                try {
                                    this.args[i] = new String(Base64.decode(this.args[i]), "UTF-8");
                                }
                                catch (Exception ex) {}
                                // Set once a ticket has been resolved, so the retry loop runs at
                                // most one extra pass, and that pass looks up the ticket's user in
                                // the credentials file.
                                boolean isSpringAndLion = false;
                            // Each pass reads the name from the argument slot again. Leading
                            // spaces are removed one per pass, and after a ticket is resolved the
                            // stored Windows user name is looked up afresh.
                            retry:
                                while (true) {
                                    if (this.args[i].startsWith(" ")) {
                                        this.args[i] = this.args[i].substring(1);
                                        continue;
                                    }
                                    userName = this.args[i];
                                    // Resumed sessions keep the name as sent, and no credential
                                    // lookup is done.
                                    if (origClient != null) {
                                        break;
                                    }
                                    final String strUserNameOrig = userName;
                                    // Thirteen marker chars. A name containing any of them goes
                                    // through credential lookup, while names with none log on as
                                    // given. A leading '@' makes lookup failures end the launch
                                    // with an error, and a leading '*' does the same for an
                                    // expired ticket.
                                    final String[] arrExcludes = new String[] { "@", "*", "+", "=", "?", ",", ";", ":", "[", "]", "<", ">", "|" };
                                    if (userName.length() <= 0) {
                                        strErrorScript = "W.errorLateLogon(1);";
                                        strError = "Login problem 1!";
                                        break;
                                    }
                                    final boolean userIsExt = userName.startsWith(arrExcludes[0]);
                                    final String strExtOrig = userName;
                                    // Only the first marker in array order that occurs is handled.
                                    // Every path through the block ends the loop with break,
                                    // restarts the retry loop or returns.
                                    for (int iNick = 0; iNick < 13; ++iNick) {
                                        final int posMark = userName.indexOf(arrExcludes[iNick]);
                                        if (posMark >= 0) {
                                        credentials:
                                            {
                                                try {
                                                    // One marker is removed from the front: the found
                                                    // one when it comes first, otherwise any marker that
                                                    // happens to come first. Example: @alice becomes
                                                    // alice, while alice@corp stays whole.
                                                    if (posMark == 0) {
                                                        userName = userName.substring(1);
                                                    }
                                                    else {
                                                        final String strCh = userName.substring(0, 1);
                                                        for (int iMark = 0; iMark < 13; ++iMark) {
                                                            if (arrExcludes[iMark].equals(strCh)) {
                                                                userName = userName.substring(1);
                                                                iMark = 13;
                                                            }
                                                        }
                                                    }
                                                    // Starts from the cached file text and its
                                                    // lower-case copy; a ticket or a changed file
                                                    // replaces them below.
                                                    String credentials = NSIOServer.webCredentialsContent;
                                                    String credentialsLower = NSIOServer.webCredentialsContentLower;
                                                    final int intLength = userName.length();
                                                    // 1 = web credentials file, 2 = logon ticket
                                                    int logonKind = 1;
                                                    Object[] item;
                                                    // Tickets apply only on the first pass and only to
                                                    // names longer than 30 chars. remove makes each
                                                    // ticket single-use, even when it has expired. An
                                                    // item holds the credentials text and its creation
                                                    // time.
                                                    if (loginType == 0 && intLength > 30 && (item = NSIOServer.logonTickets.remove(userName)) != null) {
                                                        final String entryValue = (String)item[0];
                                                        final long entryTime = (Long)item[1];
                                                        // A ticket older than 120000 ms, which is two
                                                        // minutes, or one with empty text, restores the
                                                        // name. The name then logs on as plain text unless
                                                        // the original started with '@' or '*', which gives
                                                        // error 12.
                                                        if (entryValue == null || entryValue.length() <= 0 || NSIOServer.accessControl.now() - entryTime >= 120000L) {
                                                            userName = strUserNameOrig;
                                                            if (!userIsExt && !strExtOrig.startsWith(arrExcludes[1])) {
                                                                break;
                                                            }
                                                            strErrorScript = "W.errorLateLogon(12);";
                                                            strError = "Login problem 12!";
                                                            break;
                                                        }
                                                        // The ticket text stands in for the file content.
                                                        // Because its lower-case copy is the same text,
                                                        // section names in tickets match with case.
                                                        credentials = entryValue;
                                                        credentialsLower = entryValue;
                                                        logonKind = 2;
                                                    }
                                                    else {
                                                        // The file sits two levels above the base directory,
                                                        // under UserDesktop/files. If it is missing or
                                                        // empty, the name is used as a plain login without
                                                        // any error.
                                                        final String strLogonName = NSIOServer.fileSeparator;
                                                        final String strConfigFilePath = NSIOServer.getBaseDirectory() + ".." + strLogonName + ".." + strLogonName + "UserDesktop" + strLogonName + "files" + strLogonName + "webcredentials.ini";
                                                        final File file = new File(strConfigFilePath);
                                                        if (!file.exists() || file.length() < 1L) {
                                                            userName = strUserNameOrig;
                                                            break;
                                                        }
                                                        // A name left empty after marker removal, e.g. a
                                                        // lone @, goes to error 2 for names that started
                                                        // with '@'.
                                                        if (intLength <= 0) {
                                                            break credentials;
                                                        }
                                                        // The file is reread only when its timestamp differs
                                                        // from the cached one. A UTF-8 BOM makes it reread
                                                        // as UTF-8 with every BOM stripped, and a UTF-16 BOM
                                                        // makes it reread as UTF-16. Otherwise, leading
                                                        // chars outside printable ASCII are dropped.
                                                        final long fileModified = file.lastModified();
                                                        if (fileModified != NSIOServer.webCredentialsModified) {
                                                            String fileText = WebSocketUtil.readFile(strConfigFilePath);
                                                            if (fileText.startsWith(WebSocketUtil.BOM_UTF8)) {
                                                                for (fileText = WebSocketUtil.readFileUtf8(strConfigFilePath); fileText.startsWith(WebSocketUtil.BOM_UTF8); fileText = fileText.substring(3)) {}
                                                                while (fileText.length() > 0 && fileText.charAt(0) == '\ufeff') {
                                                                    fileText = fileText.substring(1);
                                                                }
                                                            }
                                                            else if (fileText.startsWith(WebSocketUtil.BOM_UTF16)) {
                                                                for (fileText = WebSocketUtil.readFileUtf16(strConfigFilePath); fileText.startsWith(WebSocketUtil.BOM_UTF16); fileText = fileText.substring(2)) {}
                                                            }
                                                            else {
                                                                while (fileText.length() > 0) {
                                                                    final char chCode = fileText.charAt(0);
                                                                    if (chCode >= ' ' && chCode <= '~') {
                                                                        break;
                                                                    }
                                                                    fileText = fileText.substring(1);
                                                                }
                                                            }
                                                            // The timestamp is checked again under fileLock, so
                                                            // content, timestamp and lower-case copy are
                                                            // published together by a single thread.
                                                            synchronized (ServerState.fileLock) {
                                                                if (fileModified != NSIOServer.webCredentialsModified) {
                                                                    credentials = fileText;
                                                                    NSIOServer.webCredentialsModified = fileModified;
                                                                    NSIOServer.webCredentialsContent = credentials;
                                                                    credentialsLower = NSIOServer.webCredentialsContentLower = credentials.toLowerCase();
                                                                    // Lower-casing can change length, e.g. U+0130 can
                                                                    // become two chars, which would shift every index.
                                                                    // In that case the original text is used for
                                                                    // matching, so positions found in the copy stay
                                                                    // valid in the original.
                                                                    if (credentials.length() != credentialsLower.length()) {
                                                                        credentialsLower = credentials;
                                                                        NSIOServer.webCredentialsContentLower = credentials;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // Empty content gives error 3 for '@' names; any
                                                    // other name becomes a plain login.
                                                    if (credentials.length() <= 0) {
                                                        userName = strUserNameOrig;
                                                        if (userIsExt) {
                                                            strErrorScript = "W.errorLateLogon(3);";
                                                            strError = "Logon file is not present!";
                                                        }
                                                        break;
                                                    }
                                                    // Section names are matched in lower case, except
                                                    // for tickets and for names whose length
                                                    // lower-casing would change.
                                                    String strCurrentNickName = userName.toLowerCase();
                                                    if (logonKind == 2 || userName.length() != strCurrentNickName.length()) {
                                                        strCurrentNickName = userName;
                                                    }
                                                    // A section header [name] must start a line. CRLF,
                                                    // start of text, LF and CR are tried in that order,
                                                    // and the position is moved onto the '['. Example:
                                                    // in x\r\n[bob] the header is found at 1, and
                                                    // strPosUserData becomes 3.
                                                    final String strConfigNickMask = "\r\n[" + strCurrentNickName + "]";
                                                    final String strConfigNickMaskStart = "[" + strCurrentNickName + "]";
                                                    final String strConfigNickMaskNl = "\n[" + strCurrentNickName + "]";
                                                    final String strConfigNickMaskCr = "\r[" + strCurrentNickName + "]";
                                                    int strPosUserData;
                                                    if ((strPosUserData = credentialsLower.indexOf(strConfigNickMask)) >= 0) {
                                                        strPosUserData += 2;
                                                    }
                                                    else if (credentialsLower.startsWith(strConfigNickMaskStart)) {
                                                        strPosUserData = 0;
                                                    }
                                                    else if ((strPosUserData = credentialsLower.indexOf(strConfigNickMaskNl)) >= 0 || (strPosUserData = credentialsLower.indexOf(strConfigNickMaskCr)) >= 0) {
                                                        ++strPosUserData;
                                                    }
                                                    // No such section gives error 4 for '@' names; any
                                                    // other name becomes a plain login.
                                                    if (strPosUserData < 0) {
                                                        userName = strUserNameOrig;
                                                        if (userIsExt) {
                                                            strErrorScript = "W.errorLateLogon(4);";
                                                            strError = "Logon not present: " + strUserNameOrig + " [" + strCurrentNickName + "]";
                                                        }
                                                        break;
                                                    }
                                                    // The section ends at the next line starting with
                                                    // '['. The text is cut there and trailing CR and LF
                                                    // are removed, so credentials then ends with this
                                                    // section.
                                                    int posNextSection;
                                                    if ((posNextSection = credentialsLower.indexOf("\r\n[", strPosUserData + strConfigNickMaskStart.length())) == -1) {
                                                        posNextSection = credentialsLower.indexOf("\n[", strPosUserData + strConfigNickMaskStart.length());
                                                    }
                                                    if (posNextSection >= 0) {
                                                        for (credentials = credentials.substring(0, posNextSection); credentials.endsWith("\r") || credentials.endsWith("\n"); credentials = credentials.substring(0, credentials.length() - 1)) {}
                                                    }
                                                    // key lengths of "WebPassword", "WinUser" and "WinPassword"
                                                    final int webPasswordLength = 11;
                                                    final int winUserLength = 7;
                                                    final int winPasswordLength = 11;
                                                    // Cleared so that values from an earlier pass do not
                                                    // carry over.
                                                    strAdditional = "";
                                                    strCMDLN = "";
                                                    int posWebPass;
                                                    // Keys are case-sensitive, must start a line and
                                                    // must come in this order: WebPassword, then WinUser
                                                    // after it, then WinPassword. Each missing one gives
                                                    // its own error for '@' names, and each found
                                                    // position is moved past its newline.
                                                    if ((posWebPass = credentials.indexOf("\nWebPassword", strPosUserData + intLength)) < 0) {
                                                        userName = strUserNameOrig;
                                                        if (userIsExt) {
                                                            strErrorScript = "W.errorLateLogon(5);";
                                                            strError = "Logon problem by web credentials!";
                                                        }
                                                        break;
                                                    }
                                                    ++posWebPass;
                                                    int posWinUser;
                                                    if ((posWinUser = credentials.indexOf("\nWinUser", posWebPass + webPasswordLength)) < 0) {
                                                        userName = strUserNameOrig;
                                                        if (userIsExt) {
                                                            strErrorScript = "W.errorLateLogon(6);";
                                                            strError = "Logon problem by user credentials!";
                                                        }
                                                        break;
                                                    }
                                                    ++posWinUser;
                                                    // The raw value runs from after the key up to the
                                                    // WinUser line, e.g. =abc\r\n, which is cleaned to
                                                    // abc later.
                                                    final String strWebPassLine = credentials.substring(posWebPass + webPasswordLength, posWinUser);
                                                    int posWinPass;
                                                    if ((posWinPass = credentials.indexOf("\nWinPassword", posWinUser + winUserLength)) < 0) {
                                                        userName = strUserNameOrig;
                                                        if (userIsExt) {
                                                            strErrorScript = "W.errorLateLogon(7);";
                                                            strError = "Login problem by pass credentials!";
                                                        }
                                                        break;
                                                    }
                                                    ++posWinPass;
                                                    final String strWinUserLine = credentials.substring(posWinUser + winUserLength, posWinPass);
                                                    int posDomain;
                                                    // WinDomain after WinPassword is optional. Its value
                                                    // is everything after the first '=' following the
                                                    // key, up to the end of the section.
                                                    if ((posDomain = credentials.indexOf("\nWinDomain", posWinPass + winPasswordLength)) >= 0) {
                                                        ++posDomain;
                                                        strAdditional = credentials.substring(posDomain);
                                                        final int posEquals = strAdditional.indexOf("=");
                                                        if (posEquals >= 0) {
                                                            strAdditional = strAdditional.substring(posEquals + 1);
                                                        }
                                                        else {
                                                            strAdditional = "";
                                                        }
                                                    }
                                                    int posCmdline;
                                                    // WinCmdline is optional as well and is read the
                                                    // same way.
                                                    if ((posCmdline = credentials.indexOf("\nWinCmdline", posWinPass + winPasswordLength)) >= 0) {
                                                        ++posCmdline;
                                                        strCMDLN = credentials.substring(posCmdline);
                                                        final int posEquals = strCMDLN.indexOf("=");
                                                        if (posEquals >= 0) {
                                                            strCMDLN = strCMDLN.substring(posEquals + 1);
                                                        }
                                                        else {
                                                            strCMDLN = "";
                                                        }
                                                    }
                                                    final int posLineEnd;
                                                    final String strWinPassLine;
                                                    // The WinPassword value ends at its line break, or
                                                    // at the end of the section.
                                                    if ((posLineEnd = credentials.indexOf("\n", posWinPass + winPasswordLength)) >= 0) {
                                                        strWinPassLine = credentials.substring(posWinPass + winPasswordLength, posLineEnd);
                                                    }
                                                    else {
                                                        strWinPassLine = credentials.substring(posWinPass + winPasswordLength);
                                                    }
                                                    final int posWebPassEq = strWebPassLine.indexOf("=");
                                                    final int posWinUserEq = strWinUserLine.indexOf("=");
                                                    final int posWinPassEq = strWinPassLine.indexOf("=");
                                                    // All three lines need an '='; otherwise '@' names
                                                    // get error 8.
                                                    if (posWebPassEq != -1 && posWinUserEq != -1 && posWinPassEq != -1) {
                                                        String winWebPass = strWebPassLine.substring(posWebPassEq + 1);
                                                        String winWebUser = strWinUserLine.substring(posWinUserEq + 1);
                                                        String winPass = strWinPassLine.substring(posWinPassEq + 1);
                                                        // Trimming removes leading spaces from user and
                                                        // domain, then trailing CRLF pairs, LFs and CRs from
                                                        // every value, then trailing spaces from user and
                                                        // domain only, so passwords keep their spaces.
                                                        // Example: WinUser=  bob \r\n yields bob.
                                                        while (winWebUser.startsWith(" ")) {
                                                            winWebUser = winWebUser.substring(1);
                                                        }
                                                        while (strAdditional.startsWith(" ")) {
                                                            strAdditional = strAdditional.substring(1);
                                                        }
                                                        while (winWebPass.endsWith("\r\n")) {
                                                            winWebPass = winWebPass.substring(0, winWebPass.length() - 2);
                                                        }
                                                        while (winWebUser.endsWith("\r\n")) {
                                                            winWebUser = winWebUser.substring(0, winWebUser.length() - 2);
                                                        }
                                                        while (winPass.endsWith("\r\n")) {
                                                            winPass = winPass.substring(0, winPass.length() - 2);
                                                        }
                                                        while (strAdditional.endsWith("\r\n")) {
                                                            strAdditional = strAdditional.substring(0, strAdditional.length() - 2);
                                                        }
                                                        while (strCMDLN.endsWith("\r\n")) {
                                                            strCMDLN = strCMDLN.substring(0, strCMDLN.length() - 2);
                                                        }
                                                        while (winWebPass.endsWith("\n")) {
                                                            winWebPass = winWebPass.substring(0, winWebPass.length() - 1);
                                                        }
                                                        while (winWebUser.endsWith("\n")) {
                                                            winWebUser = winWebUser.substring(0, winWebUser.length() - 1);
                                                        }
                                                        while (winPass.endsWith("\n")) {
                                                            winPass = winPass.substring(0, winPass.length() - 1);
                                                        }
                                                        while (strAdditional.endsWith("\n")) {
                                                            strAdditional = strAdditional.substring(0, strAdditional.length() - 1);
                                                        }
                                                        while (strCMDLN.endsWith("\n")) {
                                                            strCMDLN = strCMDLN.substring(0, strCMDLN.length() - 1);
                                                        }
                                                        while (winWebPass.endsWith("\r")) {
                                                            winWebPass = winWebPass.substring(0, winWebPass.length() - 1);
                                                        }
                                                        while (winWebUser.endsWith("\r")) {
                                                            winWebUser = winWebUser.substring(0, winWebUser.length() - 1);
                                                        }
                                                        while (winPass.endsWith("\r")) {
                                                            winPass = winPass.substring(0, winPass.length() - 1);
                                                        }
                                                        while (strAdditional.endsWith("\r")) {
                                                            strAdditional = strAdditional.substring(0, strAdditional.length() - 1);
                                                        }
                                                        while (strCMDLN.endsWith("\r")) {
                                                            strCMDLN = strCMDLN.substring(0, strCMDLN.length() - 1);
                                                        }
                                                        while (winWebUser.endsWith(" ")) {
                                                            winWebUser = winWebUser.substring(0, winWebUser.length() - 1);
                                                        }
                                                        while (strAdditional.endsWith(" ")) {
                                                            strAdditional = strAdditional.substring(0, strAdditional.length() - 1);
                                                        }
                                                        // A configured command line is written into the
                                                        // first -C value as Base64 of $$cmdline plus the
                                                        // command. It is then cleared so it is not added a
                                                        // second time as a new -C pair later.
                                                        if (strCMDLN.length() > 0) {
                                                            for (int iP = 0; iP < this.args.length - 1; iP += 2) {
                                                                if (this.args[iP].equals("-C") && iP + 1 < this.args.length) {
                                                                    String strCMDEnc = "$$cmdline" + strCMDLN;
                                                                    try {
                                                                        strCMDEnc = Base64.encode(strCMDEnc.getBytes("UTF-8"));
                                                                    }
                                                                    catch (Exception ex) {}
                                                                    this.args[iP + 1] = strCMDEnc;
                                                                    strCMDLN = "";
                                                                }
                                                            }
                                                        }
                                                        // The section's WinUser becomes the user name. It is
                                                        // accepted with a non-empty password. With an empty
                                                        // password it is accepted only when it starts with
                                                        // '@', the original name did not, and this is the
                                                        // first pass after a ticket; that '@' name is then
                                                        // resolved through the file on the next pass.
                                                        userName = winWebUser;
                                                        final String strWinPass = winPass;
                                                        if (winWebUser.length() > 0 && (winPass.length() > 0 || winWebUser.startsWith(arrExcludes[0]) && !userIsExt && !isSpringAndLion && logonKind == 2)) {
                                                            final String strWWT = winWebPass;
                                                            String strUserTranslate = userName;
                                                            try {
                                                                strUserTranslate = Base64.encode(strUserTranslate.getBytes("UTF-8"));
                                                            }
                                                            catch (Exception ex) {}
                                                            // The browser learns the user through W.setUser with
                                                            // the name in Base64, so quotes in the name cannot
                                                            // break the script.
                                                            w88translation = "W.setUser('" + strUserTranslate + "');";
                                                            this.args[i] = userName;
                                                            // Keeps the highest kind reached across passes, so a
                                                            // ticket followed by a file lookup stays at 2.
                                                            if (loginType < logonKind) {
                                                                loginType = logonKind;
                                                            }
                                                            // For file logons, the matched section name is kept
                                                            // for the access-right lists.
                                                            if (logonKind == 1) {
                                                                strOptUserLog = strCurrentNickName;
                                                            }
                                                            // The Windows password goes into the -p slot, or a
                                                            // -p pair is inserted before the target. Example:
                                                            // [-u, x, host] becomes [-u, x, -p, pass, host] with
                                                            // indexPort 3.
                                                            if (indexPort >= 0) {
                                                                this.args[indexPort] = strWinPass;
                                                            }
                                                            else {
                                                                final String[] arrNew = new String[this.args.length + 2];
                                                                for (int iIndicatorCount = 0; iIndicatorCount < this.args.length - 1; ++iIndicatorCount) {
                                                                    arrNew[iIndicatorCount] = this.args[iIndicatorCount];
                                                                }
                                                                arrNew[arrNew.length - 3] = "-p";
                                                                arrNew[arrNew.length - 2] = strWinPass;
                                                                arrNew[arrNew.length - 1] = this.args[this.args.length - 1];
                                                                indexPort = arrNew.length - 2;
                                                                this.args = arrNew;
                                                            }
                                                            // A non-empty WebPassword must equal the password
                                                            // the browser sent in -p. A mismatch gives error 11
                                                            // and ends the launch.
                                                            if (strWWT.length() > 0 && !strWWT.equals(booleanPort)) {
                                                                this.client.send(takePendingScript() + "W.errorLateLogon(11);", false);
                                                                Log.write("Invalid web password!");
                                                                final Object object = new Object();
                                                                try {
                                                                    synchronized (object) {
                                                                        object.wait(2500L);
                                                                    }
                                                                }
                                                                catch (Exception ex) {}
                                                                this.client.close();
                                                                this.releaseClient();
                                                                return;
                                                            }
                                                            // From here on, -p holds the Windows password, so a
                                                            // second pass after a ticket compares its
                                                            // WebPassword with the password the ticket supplied.
                                                            booleanPort = strWinPass;
                                                            // After a ticket, one more pass resolves the stored
                                                            // user through the file. This is skipped when
                                                            // logonTypeAllowance is positive and neither 1 nor
                                                            // 2, the only values that permit file logons.
                                                            if (logonKind == 2 && !isSpringAndLion) {
                                                                isSpringAndLion = true;
                                                                if (NSIOServer.logonTypeAllowance > 0 && NSIOServer.logonTypeAllowance != 1 && NSIOServer.logonTypeAllowance != 2) {
                                                                    break;
                                                                }
                                                                continue retry;
                                                            }
                                                            break;
                                                        }
                                                        // An empty user, or an empty password outside the
                                                        // case above, gives error 9 for '@' names.
                                                        userName = strUserNameOrig;
                                                        if (userIsExt) {
                                                            strErrorScript = "W.errorLateLogon(9);";
                                                            strError = "Login problem - windows logon or pass are empty!";
                                                        }
                                                        break;
                                                    }
                                                    // A key line without '=' ends here, with error 8 for
                                                    // '@' names.
                                                    userName = strUserNameOrig;
                                                    if (userIsExt) {
                                                        strErrorScript = "W.errorLateLogon(8);";
                                                        strError = "Login problem by all credentials!";
                                                    }
                                                    break;
                                                }
                                                catch (Exception ex) {
                                                    strErrorScript = "W.errorLateLogon(10);";
                                                    strError = "Exception by credentials!";
                                                    break;
                                                }
                                            }
                                            // Reached through break credentials when the name is
                                            // empty after marker removal.
                                            userName = strUserNameOrig;
                                            if (userIsExt) {
                                                strErrorScript = "W.errorLateLogon(2);";
                                                strError = "Login problem 2!";
                                            }
                                            break;
                                        }
                                    }
                                    // The loop runs a single pass unless a continue restarted it.
                                    break;
                                }
                            }
                        }
                        else {
                            // Any other flag: skip its value so that the next flag lines up.
                            ++i;
                        }
                    }
                    // VNC targets are refused with error 25 while printerUpdateEnabled is set.
                    if (isVnc && NSIOServer.printerUpdateEnabled) {
                        this.client.send(takePendingScript() + "W.errorLateLogon(25);", false);
                        Log.write("VNC disabled!");
                        final Object object = new Object();
                        try {
                            synchronized (object) {
                                object.wait(2500L);
                            }
                        }
                        catch (Exception ex) {}
                        this.client.close();
                        this.releaseClient();
                        return;
                    }
                    // Hyper-V targets are refused with error 26 while hyperVDisabled is set.
                    if (isHyperv && NSIOServer.hyperVDisabled) {
                        this.client.send(takePendingScript() + "W.errorLateLogon(26);", false);
                        Log.write("Hyperv disabled!");
                        final Object object = new Object();
                        try {
                            synchronized (object) {
                                object.wait(2500L);
                            }
                        }
                        catch (Exception ex) {}
                        this.client.close();
                        this.releaseClient();
                        return;
                    }
                    // Resume checks: the original session must be compatible with the new
                    // connection and no longer alive; otherwise the newcomer is sent away.
                    if (origClient != null) {
                        final Session objOrig = origClient;
                        // refreshDelay is the number of ms since the original's last refresh, or
                        // -1 when it never recorded one. Example: a clock of 50000 and a last
                        // refresh of 47000 give 3000.
                        final long lastRefresh = origClient.getLastRefresh();
                        final long refreshDelay;
                        if (lastRefresh < 1L) {
                            refreshDelay = -1L;
                        }
                        else {
                            refreshDelay = timeClient - lastRefresh;
                        }
                        // reconnectMode is 0 when the original is not shared and 2 when it is.
                        // Mode 2 is lowered to 1 when both the header-flag and user-agent checks
                        // pass, or when pageRefreshSameIp is off, because && binds tighter than
                        // ||.
                        int reconnectMode = objOrig.isShared() ? 2 : 0;
                        if (reconnectMode == 2) {
                            hack = " true > " + refreshDelay;
                            if (WebSocketUtil.checkHeaderFlag(((SessionBase)objOrig).clientIp, ((SessionBase)this.client).clientIp) && WebSocketUtil.matchesIfEnabled(((SessionBase)objOrig).userAgent, ((SessionBase)this.client).userAgent) || !NSIOServer.pageRefreshSameIp) {
                                reconnectMode = 1;
                            }
                        }
                        // The handover is refused when the new client is shared, the mode is still
                        // 2, connection type or origin differ, one side polls while the other uses
                        // WebSocket, or both use WebSocket with different binary modes. An open
                        // channel gets an alert and a 5 s pause; otherwise a still-connected
                        // channel is closed directly.
                        if (this.client.isShared() || reconnectMode == 2 || !((SessionBase)objOrig).connectionType.equals(((SessionBase)this.client).connectionType) || !WebSocketUtil.checkOriginEquals(((SessionBase)objOrig).remoteOrigin, ((SessionBase)this.client).remoteOrigin) || objOrig instanceof WebSocketSession && this.client instanceof PollingSession || objOrig instanceof PollingSession && this.client instanceof WebSocketSession || objOrig instanceof WebSocketSession && this.client instanceof WebSocketSession && ((WebSocketSession)objOrig).isBinary() != ((WebSocketSession)this.client).isBinary()) {
                            Log.write("Target connection types are not identical! The target will be disconnected: " + reconnectMode);
                            Channel chanObj = null;
                            if (this.client.getChannelContext() != null) {
                                chanObj = this.client.getChannelContext().getChannel();
                            }
                            if (chanObj != null && chanObj.isOpen()) {
                                this.client.send(takePendingScript() + "W.cleanOnUnload();W.internAlert('Target connection types are not identical! The target will be disconnected!');window.name='';window.setTimeout(function(){window.close();W.R_E_L();},1);", false);
                                final Object object = new Object();
                                try {
                                    synchronized (object) {
                                        object.wait(5000L);
                                    }
                                }
                                catch (Exception ex) {}
                            }
                            else if (chanObj != null && chanObj.isConnected()) {
                                try {
                                    chanObj.close();
                                }
                                catch (Exception ex) {}
                            }
                            this.client.close();
                            this.releaseClient();
                            return;
                        }
                        Session currentClient;
                        // The hash must still map to the same original; if the entry was removed
                        // or replaced in the meantime, the result is error 23.
                        if (hashClient.length() > 0 && ((currentClient = RequestRouter.sessionsByKey.get(hashClient)) == null || !currentClient.equals(origClient))) {
                            this.client.send(takePendingScript() + "W.errorLateLogon(23);", false);
                            Log.write("Client removed to quickly: " + ((currentClient == null) ? null : currentClient));
                            final Object object = new Object();
                            try {
                                synchronized (object) {
                                    object.wait(2500L);
                                }
                            }
                            catch (Exception ex) {}
                            this.client.close();
                            this.releaseClient();
                            return;
                        }
                        // The original is marked inactive and touched before the probe checks
                        // whether its browser still answers.
                        objOrig.setActive(false);
                        objOrig.touch();
                        // Liveness probe for an original with an open channel. A PendingWait is
                        // registered under a fresh id in the original's waiter map, and W.isAlive
                        // with that id is sent. The wait lasts 10 s in mode 0 and 5 s otherwise; a
                        // waiting flag found cleared afterwards counts as alive.
                        if (objOrig.getChannelContext() != null && objOrig.getChannelContext().getChannel().isOpen()) {
                            boolean isAlive = false;
                            HashMap<String, PendingWait> mapAlives = objOrig.getWaiters();
                            if (mapAlives != null) {
                                final PendingWait objAlive = new PendingWait();
                                String strRandomStep = NSIOServer.generateId();
                                synchronized (mapAlives) {
                                    // Ids already present in the map are regenerated. An empty id
                                    // skips the probe and sets mapAlives to null, which counts as
                                    // still connected below.
                                    while (strRandomStep.length() > 0 && mapAlives.get(strRandomStep) != null) {
                                        strRandomStep = NSIOServer.generateId();
                                    }
                                    if (strRandomStep.length() > 0) {
                                        mapAlives.put(strRandomStep, objAlive);
                                    }
                                }
                                if (strRandomStep.length() > 0) {
                                    try {
                                        synchronized (objAlive) {
                                            objAlive.setWaiting(true);
                                            // A non-WebSocket original in mode 1 or 2 that
                                            // refreshed within the last 10 s is not probed. Its
                                            // flag stays set, so it counts as not alive. Example:
                                            // refreshDelay 3000 logs 3.
                                            if (reconnectMode != 0 && !(objOrig instanceof WebSocketSession) && refreshDelay != -1L && refreshDelay <= 10000L) {
                                                Log.write("Target has called page refresh sec.: " + ((refreshDelay > 0L) ? (refreshDelay / 1000L) : refreshDelay));
                                            }
                                            else {
                                                objOrig.send("W.isAlive('" + strRandomStep + "');", false);
                                                objAlive.wait(5000 * ((reconnectMode == 0) ? 2 : 1));
                                            }
                                            if (objAlive.isWaiting()) {
                                                objAlive.setWaiting(false);
                                            }
                                            else {
                                                isAlive = true;
                                            }
                                        }
                                    }
                                    catch (Exception ex) {
                                        Log.write("Failed to wait for isAlive: " + ex.getMessage());
                                    }
                                    // The waiter entry is removed after every probe, whether it
                                    // was answered or not.
                                    synchronized (mapAlives) {
                                        mapAlives.remove(strRandomStep);
                                    }
                                }
                                else {
                                    mapAlives = null;
                                }
                            }
                            // The newcomer is rejected when the probe could not run or the
                            // original answered. It is also rejected when the original's channel
                            // is still open with a different IP or user agent and the original is
                            // neither polling nor binary WebSocket.
                            if (mapAlives == null || isAlive || objOrig.getChannelContext() != null && objOrig.getChannelContext().getChannel().isOpen() && (!((SessionBase)objOrig).clientIp.equals(((SessionBase)this.client).clientIp) || !((SessionBase)objOrig).userAgent.equals(((SessionBase)this.client).userAgent)) && !(objOrig instanceof PollingSession) && (!(objOrig instanceof WebSocketSession) || !((WebSocketSession)objOrig).isBinary())) {
                                Log.write("Target still connected: " + isAlive);
                                this.client.send(takePendingScript() + "W.cleanOnUnload();W.internAlert('Target still connected!');window.name='';window.setTimeout(function(){window.close();W.R_E_L();},1);", false);
                                final Object object = new Object();
                                try {
                                    synchronized (object) {
                                        object.wait(5000L);
                                    }
                                }
                                catch (Exception ex) {}
                                this.client.close();
                                this.releaseClient();
                                return;
                            }
                            // Otherwise the stale original is taken over, and a channel it still
                            // has is closed first.
                            if (objOrig.getChannelContext() == null) {
                                Log.write("Target was connected, but lost context, reconnect: " + reconnectMode);
                            }
                            else {
                                Log.write("Target was connected, but seems to be not alive, reconnect: " + reconnectMode);
                                try {
                                    RequestRouter.closeChannel(objOrig.getChannelContext().getChannel());
                                }
                                catch (Exception ex) {}
                            }
                        }
                    }
                    // The new client takes the hash as its key.
                    if (!hashClient.equals("")) {
                        this.client.setKey(hashClient);
                    }
                    // logonTypeAllowance 0 allows any logon. 1 allows file and ticket logons, 2
                    // file logons only and 3 ticket logons only, and any positive value refuses a
                    // plain login. Example: allowance 2 with a ticket logon gives error 40.
                    if (NSIOServer.logonTypeAllowance > 0) {
                        if (loginType == 0) {
                            strError = "Logon allowance error: " + loginType + " but allowed: " + NSIOServer.logonTypeAllowance;
                            strErrorScript = "W.errorLateLogon(40);";
                        }
                        else if (loginType == 1) {
                            if (NSIOServer.logonTypeAllowance != 1 && NSIOServer.logonTypeAllowance != 2) {
                                strError = "Logon allowance error: " + loginType + " but allowed: " + NSIOServer.logonTypeAllowance;
                                strErrorScript = "W.errorLateLogon(40);";
                            }
                        }
                        else if (loginType == 2) {
                            if (NSIOServer.logonTypeAllowance != 1 && NSIOServer.logonTypeAllowance != 3) {
                                strError = "Logon allowance error: " + loginType + " but allowed: " + NSIOServer.logonTypeAllowance;
                                strErrorScript = "W.errorLateLogon(40);";
                            }
                        }
                    }
                    // Recorded errors end the launch only for new sessions; a resume ignores them.
                    if (strErrorScript.length() > 0 && origClient == null) {
                        this.client.send(takePendingScript() + strErrorScript, false);
                        if (strError.length() > 0) {
                            Log.write("Error late: " + strError);
                        }
                        final Object object2 = new Object();
                        try {
                            synchronized (object2) {
                                object2.wait(2500L);
                            }
                        }
                        catch (Exception ex) {}
                        this.client.close();
                        this.releaseClient();
                        return;
                    }
                    if (loginType > 0) {
                        Log.write("Logon type: " + ((loginType == 2) ? "ticket" : "webcredential"));
                    }
                    else if (origClient == null) {
                        Log.write("Logon type: login");
                    }
                    String strDestinationHostTmp;
                    final int intDestiantionPortTmp = this.args[this.args.length - 1].indexOf(":", 0);
                    if (intDestiantionPortTmp == -1) {
                        strDestinationHostTmp = this.args[this.args.length - 1];
                    }
                    else {
                        strDestinationHostTmp = this.args[this.args.length - 1].substring(0, intDestiantionPortTmp);
                    }
                    if ((strDestinationHostTmp.equals("localhost") || strDestinationHostTmp.startsWith("127.") || strDestinationHostTmp.equals("::1") || strDestinationHostTmp.equals("0:0:0:0:0:0:0:1")) && !isVnc) {
                        this.args[this.args.length - 1] = NSIOServer.sslHost + ":" + ((!isHyperv) ? NSIOServer.sslPort : NSIOServer.sslFallbackPort);
                    }
                    String strUserNameOpt = userName;
                    // A resumed session takes the user name that the original reports.
                    if (origClient != null) {
                        try {
                            userName = (strUserNameOpt = origClient.updateUser((String)null));
                        }
                        catch (Exception ex) {}
                    }
                    else {
                        // -9 yes with an '@' past the first char drops the domain and blanks every
                        // -d value.
                        if (no9Key && userName.length() > 0 && userName.indexOf("@") > 0) {
                            strAdditional = "";
                            for (int iAd = 0; iAd < this.args.length - 1; iAd += 2) {
                                if (this.args[iAd].equals("-d") && iAd + 1 < this.args.length - 1) {
                                    this.args[iAd + 1] = "";
                                }
                            }
                        }
                        // The domain goes into the first -d value and later -d values are blanked.
                        // With no -d at all, a -d pair is put in front.
                        if (strAdditional.length() > 0) {
                            for (int iAd = 0; iAd < this.args.length - 1; iAd += 2) {
                                if (this.args[iAd].equals("-d") && iAd + 1 < this.args.length - 1) {
                                    this.args[iAd + 1] = strAdditional;
                                    strAdditional = "";
                                }
                            }
                            if (strAdditional.length() > 0) {
                                final String[] arrNew2 = new String[this.args.length + 2];
                                arrNew2[0] = "-d";
                                arrNew2[1] = strAdditional;
                                for (int iAd2 = 0; iAd2 < this.args.length; ++iAd2) {
                                    arrNew2[iAd2 + 2] = this.args[iAd2];
                                }
                                this.args = arrNew2;
                            }
                        }
                        // A command line not yet placed in -C is put in front as a -C pair.
                        if (strCMDLN.length() > 0) {
                            final String[] arrNew2 = new String[this.args.length + 2];
                            arrNew2[0] = "-C";
                            arrNew2[1] = "$$cmdline" + strCMDLN;
                            try {
                                arrNew2[1] = Base64.encode(arrNew2[1].getBytes("UTF-8"));
                            }
                            catch (Exception ex) {}
                            for (int iAd3 = 0; iAd3 < this.args.length; ++iAd3) {
                                arrNew2[iAd3 + 2] = this.args[iAd3];
                            }
                            this.args = arrNew2;
                        }
                        // With access lists configured, strPath is the last -d value in lower
                        // case, ending in a backslash; e.g. CORP gives corp\.
                        String strPath = "";
                        if (NSIOServer.fileAccessRights.length() > 0 || NSIOServer.clipboardAccessRights.length() > 0) {
                            for (int iAd = 0; iAd < this.args.length - 1; iAd += 2) {
                                if (this.args[iAd].equals("-d") && iAd + 1 < this.args.length - 1) {
                                    strPath = this.args[iAd + 1].toLowerCase();
                                    if (!strPath.endsWith("\\")) {
                                        strPath = strPath + "\\";
                                    }
                                }
                            }
                        }
                        final String strUserNameLc = strUserNameOpt.toLowerCase();
                        if (NSIOServer.fileAccessRights.length() > 0) {
                            boolean isServer = false;
                            if (NSIOServer.fileAccessRights.startsWith("|*|")) {
                                if (NSIOServer.fileAccessRights.indexOf("|" + strPath + strUserNameLc + "|", 1) < 0 && (strPath.length() <= 0 || NSIOServer.fileAccessRights.indexOf("|" + strPath + "|", 1) < 0 && NSIOServer.fileAccessRights.indexOf("|\\" + strUserNameLc + "|", 1) < 0) && (strOptUserLog.length() <= 0 || NSIOServer.fileAccessRights.indexOf("|" + strOptUserLog + "|", 1) < 0)) {
                                    isServer = true;
                                    Log.write("No file access by exclude list for: " + strPath + strUserNameOpt + ((strOptUserLog.length() > 0) ? (" (" + strOptUserLog + ")") : ""));
                                }
                            }
                            else if (NSIOServer.fileAccessRights.indexOf("|" + strPath + strUserNameLc + "|") >= 0 || strPath.length() > 0 && (NSIOServer.fileAccessRights.indexOf("|" + strPath + "|") >= 0 || NSIOServer.fileAccessRights.indexOf("|\\" + strUserNameLc + "|") >= 0) || strOptUserLog.length() > 0 && NSIOServer.fileAccessRights.indexOf("|" + strOptUserLog + "|") >= 0) {
                                isServer = true;
                                Log.write("No file access for: " + strPath + strUserNameOpt + ((strOptUserLog.length() > 0) ? (" (" + strOptUserLog + ")") : ""));
                            }
                            // Denied file transfer forces every -h value to no, or prepends -h no
                            // when there is none.
                            if (isServer) {
                                for (int iAd = 0; iAd < this.args.length - 1; iAd += 2) {
                                    if (this.args[iAd].equals("-h") && iAd + 1 < this.args.length - 1) {
                                        isServer = false;
                                        this.args[iAd + 1] = "no";
                                    }
                                }
                                if (isServer) {
                                    final String[] arrNew3 = new String[this.args.length + 2];
                                    arrNew3[0] = "-h";
                                    arrNew3[1] = "no";
                                    for (int iP2 = 0; iP2 < this.args.length; ++iP2) {
                                        arrNew3[iP2 + 2] = this.args[iP2];
                                    }
                                    this.args = arrNew3;
                                }
                            }
                        }
                        // Clipboard rights follow the same list rules and force -z no.
                        if (NSIOServer.clipboardAccessRights.length() > 0) {
                            boolean isIdle = false;
                            if (NSIOServer.clipboardAccessRights.startsWith("|*|")) {
                                if (NSIOServer.clipboardAccessRights.indexOf("|" + strPath + strUserNameLc + "|", 1) < 0 && (strPath.length() <= 0 || NSIOServer.clipboardAccessRights.indexOf("|" + strPath + "|", 1) < 0 && NSIOServer.clipboardAccessRights.indexOf("|\\" + strUserNameLc + "|", 1) < 0) && (strOptUserLog.length() <= 0 || NSIOServer.clipboardAccessRights.indexOf("|" + strOptUserLog + "|", 1) < 0)) {
                                    isIdle = true;
                                    Log.write("No clip access by exclude list for: " + strPath + strUserNameOpt + ((strOptUserLog.length() > 0) ? (" (" + strOptUserLog + ")") : ""));
                                }
                            }
                            else if (NSIOServer.clipboardAccessRights.indexOf("|" + strPath + strUserNameLc + "|") >= 0 || strPath.length() > 0 && (NSIOServer.clipboardAccessRights.indexOf("|" + strPath + "|") >= 0 || NSIOServer.clipboardAccessRights.indexOf("|\\" + strUserNameLc + "|") >= 0) || strOptUserLog.length() > 0 && NSIOServer.clipboardAccessRights.indexOf("|" + strOptUserLog + "|") >= 0) {
                                isIdle = true;
                                Log.write("No clip access for: " + strPath + strUserNameOpt + ((strOptUserLog.length() > 0) ? (" (" + strOptUserLog + ")") : ""));
                            }
                            if (isIdle) {
                                for (int iAd = 0; iAd < this.args.length - 1; iAd += 2) {
                                    if (this.args[iAd].equals("-z") && iAd + 1 < this.args.length - 1) {
                                        isIdle = false;
                                        this.args[iAd + 1] = "no";
                                    }
                                }
                                if (isIdle) {
                                    final String[] arrNew3 = new String[this.args.length + 2];
                                    arrNew3[0] = "-z";
                                    arrNew3[1] = "no";
                                    for (int iP2 = 0; iP2 < this.args.length; ++iP2) {
                                        arrNew3[iP2 + 2] = this.args[iP2];
                                    }
                                    this.args = arrNew3;
                                }
                            }
                        }
                    }
                    // The name is passed through WebSocketUtil.sanitizeFileName because it becomes
                    // part of the user_computer folder name.
                    userName = WebSocketUtil.sanitizeFileName(userName);
                    // -O no, VNC and Hyper-V use no user part, giving folder names such as _PC.
                    if (!isNiceUserIni) {
                        userName = "";
                        oFlag = true;
                    }
                    if (isVnc || isHyperv) {
                        userName = "";
                        oFlag = true;
                    }
                    // Remembered for cleanup, which compares it with the name the RDP session ends
                    // with.
                    userNameOptLog = userName;
                    // An empty computer name gets a fixed default, and one leading dot is dropped,
                    // so .ABC becomes ABC.
                    if (computerName.length() == 0) {
                        computerName = ".12345678901234";
                    }
                    if (computerName.startsWith(".")) {
                        computerName = computerName.substring(1);
                    }
                    // Only browser version v6.60 is accepted. On any other version, a confirm
                    // dialog offers a reload, showing the browser's version escaped by
                    // jsStringContent, and the client closes after 5 s.
                    if (uarg.length() == 0 || !uarg.equals("v6.60")) {
                        Log.write("Version does not match! Exit! ");
                        this.client.send(takePendingScript() + "W.resetWinname();if(window.confirm(\"Version does not match! Please delete cookies or fix your server installation! \\r\\nBrowser: " + jsStringContent(uarg) + " >< Server: v6.60" + "\\r\\n\\r\\nReload it?\")) { W.R_E_L(); } else { W.ownClose(false); }", false);
                        final Object object = new Object();
                        try {
                            synchronized (object) {
                                object.wait(5000L);
                            }
                        }
                        catch (Exception ex) {}
                        this.client.close();
                        this.releaseClient();
                        return;
                    }
                    // For new sessions, the canonical user folder must stay below BASEPATH,
                    // jobSeparator and download5. Only the child path is canonicalized, so
                    // BASEPATH must already be canonical for valid names to pass. A
                    // getCanonicalPath failure leaves an empty path, which fails the check.
                    if (origClient == null) {
                        String plain;
                        try {
                            plain = new File(BASEPATH + this.getSeparator() + NSIOServer.jobSeparator + "download5" + this.getSeparator() + userName + "_" + computerName).getCanonicalPath();
                        }
                        catch (Exception ex) {
                            plain = "";
                        }
                        if (!plain.startsWith(BASEPATH + this.getSeparator() + NSIOServer.jobSeparator + "download5" + this.getSeparator())) {
                            Log.write("Incorrect path: " + BASEPATH + this.getSeparator() + NSIOServer.jobSeparator + "download5" + this.getSeparator() + userName + "_" + computerName);
                            this.client.send(takePendingScript() + "W.errorLateLogon(31, \"<br />Incorrect path\");", false);
                            final Object object = new Object();
                            try {
                                synchronized (object) {
                                    object.wait(2500L);
                                }
                            }
                            catch (Exception ex) {}
                            this.client.close();
                            this.releaseClient();
                            return;
                        }
                        // Names containing a .. path segment are refused with error 31 as well.
                        if (userName.indexOf("\\..\\") >= 0 || userName.indexOf("/../") >= 0 || userName.startsWith("..\\") || userName.startsWith("../") || userName.endsWith("\\..") || userName.endsWith("/..")) {
                            Log.write("Arguments login wrong: " + computerName);
                            this.client.send(takePendingScript() + "W.errorLateLogon(31, \"<br />Login .. failure\");", false);
                            final Object object = new Object();
                            try {
                                synchronized (object) {
                                    object.wait(2500L);
                                }
                            }
                            catch (Exception ex) {}
                            this.client.close();
                            this.releaseClient();
                            return;
                        }
                    }
                    // The computer name gets the same .. check, for new and resumed sessions
                    // alike.
                    if (computerName.indexOf("\\..\\") >= 0 || computerName.indexOf("/../") >= 0 || computerName.startsWith("..\\") || computerName.startsWith("../") || computerName.endsWith("\\..") || computerName.endsWith("/..")) {
                        Log.write("Arguments unique wrong: " + computerName);
                        this.client.send(takePendingScript() + "W.errorLateLogon(31, \"<br />Unique .. failure\");", false);
                        final Object object = new Object();
                        try {
                            synchronized (object) {
                                object.wait(2500L);
                            }
                        }
                        catch (Exception ex) {}
                        this.client.close();
                        this.releaseClient();
                        return;
                    }
                    String strInjectData;
                    // An all-ones mask sends the ready-made preload script instead of composing an
                    // image.
                    if (gotResourcePrint.equals("1111111111111111")) {
                        strInjectData = handlerPort + RequestRouter.keyPreloadScript;
                    }
                    else {
                        // compose the key image tile by tile from the two source images
                        final BufferedImage resBuffImg = new BufferedImage(NSIOServer.cursorImages[0].getWidth(null), NSIOServer.cursorImages[0].getHeight(null), 2);
                        final Graphics2D resImg = resBuffImg.createGraphics();
                        int textMax = -1;
                        int intW = resBuffImg.getWidth(null);
                        int intH = resBuffImg.getHeight(null);
                        final int intPicW = 4;
                        intW /= intPicW;
                        final int intPicH = 4;
                        intH /= intPicH;
                        int intIW = NSIOServer.cursorImages[1].getWidth(null);
                        int intIH = NSIOServer.cursorImages[1].getHeight(null);
                        intIW /= intPicW;
                        intIH /= intPicH;
                        // Mask char row*4+col selects the source: '1' takes the tile from image 0,
                        // anything else takes it from image 1, and each tile is scaled into its
                        // cell. Example: with a 64x64 image 0, each cell is 16x16.
                        for (int intJ = 0; intJ < intPicH; ++intJ) {
                            for (int p = 0; p < intPicW; ++p) {
                                ++textMax;
                                if (gotResourcePrint.charAt(textMax) == '1') {
                                    resImg.drawImage(NSIOServer.cursorImages[0].getSubimage(p * intIW, intJ * intIH, intIW, intIH), p * intW, intJ * intH, intW, intH, null);
                                }
                                else {
                                    resImg.drawImage(NSIOServer.cursorImages[1].getSubimage(p * intIW, intJ * intIH, intIW, intIH), p * intW, intJ * intH, intW, intH, null);
                                }
                            }
                        }
                        resImg.dispose();
                        // PNG encoding uses the first writer that ImageIO lists for image/png. The
                        // bytes go to the browser Base64-encoded, together with the image size.
                        final ByteArrayOutputStream baHandler = new ByteArrayOutputStream();
                        final ImageWriter iwr2 = ImageIO.getImageWritersByMIMEType("image/png").next();
                        final ImageOutputStream os3 = ImageIO.createImageOutputStream(baHandler);
                        iwr2.setOutput(os3);
                        iwr2.write(null, new IIOImage(resBuffImg, null, null), null);
                        os3.flush();
                        baHandler.flush();
                        final String strBAout = Base64.encode(baHandler.toByteArray());
                        os3.close();
                        iwr2.dispose();
                        strInjectData = handlerPort + "W.setPreloadMenu('html5/imgs/key/nicemouse','" + strBAout + "','" + resBuffImg.getWidth() + "','" + resBuffImg.getHeight() + "');";
                    }
                    // Upload rules are added when any limit is configured. The three texts are
                    // Base64-encoded, so quotes in them stay inside the script string.
                    if (NSIOServer.maxUploadSize > 0L || NSIOServer.uploadAllowExtensions.length() > 0 || NSIOServer.uploadExtensions.length() > 0 || NSIOServer.uploadPlaceholder.length() > 0) {
                        String strU1 = "";
                        String strU2 = "";
                        String strU3 = "";
                        if (NSIOServer.uploadAllowExtensions.length() > 0) {
                            try {
                                strU1 = Base64.encode(NSIOServer.uploadAllowExtensions.getBytes("UTF-8"));
                            }
                            catch (Exception e) {
                                strU1 = "";
                            }
                        }
                        if (NSIOServer.uploadExtensions.length() > 0) {
                            try {
                                strU2 = Base64.encode(NSIOServer.uploadExtensions.getBytes("UTF-8"));
                            }
                            catch (Exception e2) {
                                strU2 = "";
                            }
                        }
                        if (NSIOServer.uploadPlaceholder.length() > 0) {
                            try {
                                strU3 = Base64.encode(NSIOServer.uploadPlaceholder.getBytes("UTF-8"));
                            }
                            catch (Exception e3) {
                                strU3 = "";
                            }
                        }
                        if (NSIOServer.maxUploadSize > 0L || strU1.length() > 0 || strU2.length() > 0 || strU3.length() > 0) {
                            strInjectData = strInjectData + "W.uploadRules(" + NSIOServer.maxUploadSize + ", '" + strU1 + "', '" + strU2 + "', '" + strU3 + "');";
                        }
                    }
                    // Both new and resumed sessions need the -H hash; without it the result is
                    // error 23.
                    if (hashClient.length() <= 0) {
                        Log.write("Hash was not recognized! Exit!");
                        this.client.send(takePendingScript() + "W.errorLateLogon(23);", false);
                        final Object object = new Object();
                        try {
                            synchronized (object) {
                                object.wait(2500L);
                            }
                        }
                        catch (Exception ex) {}
                        this.client.close();
                        this.releaseClient();
                        return;
                    }
                    final Session objOriginal = origClient;
                    // Handover: the inject data goes out on the new client. Then, under the
                    // original's lock, the original takes over the newcomer's properties, id, IP,
                    // user agent and channel.
                    if (origClient != null) {
                        Log.write("Try to restore connection for: " + objOriginal + hack);
                        this.client.send(takePendingScript() + strInjectData, false);
                        synchronized (objOriginal) {
                            ((SessionBase)objOriginal).properties = ((SessionBase)this.client).properties;
                            // The newcomer is unregistered and flagged as removed, and the
                            // original takes its id, so the map entry under the new key points at
                            // the original. The old key is removed afterwards.
                            if (this.client instanceof WebSocketSession) {
                                final String strNewKey = this.client.getId();
                                if (!((WebSocketSession)this.client).removed) {
                                    this.client.unregister();
                                    ((WebSocketSession)this.client).removed = true;
                                    RequestRouter.webSocketSessions.remove(strNewKey);
                                    final String strOldKey = objOriginal.getId();
                                    objOriginal.setKey(strNewKey);
                                    ((SessionBase)objOriginal).clientIp = ((SessionBase)this.client).clientIp;
                                    ((SessionBase)objOriginal).userAgent = ((SessionBase)this.client).userAgent;
                                    RequestRouter.webSocketSessions.put(strNewKey, (WebSocketSession)objOriginal);
                                    RequestRouter.webSocketSessions.remove(strOldKey);
                                }
                                // The newcomer is also dropped from the session registry if it is
                                // still registered.
                                if (this.client.isRegistered()) {
                                    RequestRouter.sessionRegistry.remove(this.client);
                                }
                            }
                            else if (this.client instanceof PollingSession) {
                                final String strNewKey = this.client.getId();
                                if (!((PollingSession)this.client).removed) {
                                    this.client.unregister();
                                    ((PollingSession)this.client).removed = true;
                                    RequestRouter.pollingSessions.remove(strNewKey);
                                    final String strOldKey = objOriginal.getId();
                                    objOriginal.setKey(strNewKey);
                                    ((SessionBase)objOriginal).clientIp = ((SessionBase)this.client).clientIp;
                                    ((SessionBase)objOriginal).userAgent = ((SessionBase)this.client).userAgent;
                                    RequestRouter.pollingSessions.put(strNewKey, (PollingSession)objOriginal);
                                    RequestRouter.pollingSessions.remove(strOldKey);
                                }
                                if (this.client.isRegistered()) {
                                    RequestRouter.sessionRegistry.remove(this.client);
                                }
                            }
                            final RemoteSession objRs = objOriginal.getSession();
                            // With a remote session present, the new channel context is attached
                            // to the original, so traffic on that channel reaches the original.
                            if (objRs != null) {
                                if (this.client.getChannelContext() != null && this.client.getChannelContext().getChannel().isOpen()) {
                                    objOriginal.setContext(this.client.getChannelContext());
                                    this.client.getChannelContext().setAttachment(objOriginal);
                                }
                                // Polling: open contexts of the newcomer are pointed at the
                                // original, which adopts them wherever its own contexts are
                                // missing or closed. The newcomer's channels are then closed and
                                // the original's monitor is notified.
                                if (objOriginal instanceof PollingSession) {
                                    final PollingSession objJWClient = (PollingSession)this.client;
                                    final PollingSession objOrigJwClient = (PollingSession)objOriginal;
                                    try {
                                        if (objJWClient.activeContext != null && objJWClient.activeContext.getChannel().isOpen()) {
                                            objJWClient.activeContext.setAttachment(objOriginal);
                                        }
                                        if (objJWClient.postContext != null && objJWClient.postContext.getChannel().isOpen()) {
                                            objJWClient.postContext.setAttachment(objOriginal);
                                        }
                                        if (objOrigJwClient.activeContext == null || !objOrigJwClient.activeContext.getChannel().isOpen()) {
                                            synchronized (objOrigJwClient.channelLock) {
                                                objOrigJwClient.activeContext = objJWClient.activeContext;
                                            }
                                        }
                                        if (objOrigJwClient.postContext == null || !objOrigJwClient.postContext.getChannel().isOpen()) {
                                            synchronized (objOrigJwClient.channelLock) {
                                                objOrigJwClient.postContext = objJWClient.postContext;
                                            }
                                        }
                                    }
                                    catch (Exception ex) {}
                                    ((PollingSession)this.client).closeChannels();
                                    objOrigJwClient.notifyMonitor();
                                }
                                else if (objOriginal instanceof WebSocketSession) {
                                    ((WebSocketSession)this.client).resume();
                                }
                                // The replay script is the stored init and user script when either
                                // exists; otherwise it is the new startup script plus the user
                                // call. W.finalLoad() is added to it in both cases.
                                objOriginal.touch();
                                String script = this.script + w88translation;
                                // RDP reloads its display with the replay script and the rewritten
                                // arguments; VNC runs the replay script in its viewer.
                                if (objRs instanceof RdpSession) {
                                    synchronized (((RdpSession)objRs).lock) {
                                        if (((RdpSession)objRs).initScript.length() > 0 || ((RdpSession)objRs).userScript.length() > 0) {
                                            script = ((RdpSession)objRs).initScript + ((RdpSession)objRs).userScript;
                                        }
                                    }
                                    ((RdpSession)objRs).engine.display.reload(script + "W.finalLoad();", this.args);
                                }
                                else if (objRs instanceof VncSession) {
                                    synchronized (((VncSession)objRs).lock) {
                                        if (((VncSession)objRs).initScript.length() > 0 || ((VncSession)objRs).userScript.length() > 0) {
                                            script = ((VncSession)objRs).initScript + ((VncSession)objRs).userScript;
                                        }
                                    }
                                    ((VncSession)objRs).viewer.runScript(script + "W.finalLoad();");
                                }
                                objOriginal.touch();
                            }
                            else {
                                // With no remote session to resume, the result is error 21, a 1 s
                                // pause, and the original is closed.
                                Log.write("RDP Client was not existing! Exit!");
                                this.client.send(takePendingScript() + "W.errorLateLogon(21);", false);
                                final Object object2 = new Object();
                                try {
                                    synchronized (object2) {
                                        object2.wait(1000L);
                                    }
                                }
                                catch (Exception ex) {}
                                objOriginal.close();
                            }
                        }
                        // The newcomer is released but not closed, because its channel context was
                        // handed to the original above.
                        this.releaseClient();
                        return;
                    }
                    // Free heap in MB is max memory minus used memory, where used is total minus
                    // free. Example: max 512, total 300 and free 20 give 280 used and 232 free.
                    // Below the floor, one GC runs and the value is measured once more.
                    if (!NSIOServer.freeMemoryCheckDisabled) {
                        int minMem = 50;
                        // The floor is 100 MB for polling, VNC, binary WebSocket, or when -B is
                        // not yes1; otherwise it is 50 MB.
                        if (this.client instanceof PollingSession || isVnc || this.client instanceof WebSocketSession && ((WebSocketSession)this.client).isBinary() || !bFlag) {
                            minMem = 100;
                        }
                        boolean isGCExecuted = false;
                        long lngFreeMemory;
                        long lngAllocated;
                        while (true) {
                            final long lngUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                            lngFreeMemory = (Runtime.getRuntime().maxMemory() - lngUsed) / 1024L / 1024L;
                            lngAllocated = lngUsed / 1024L / 1024L;
                            if (lngFreeMemory >= minMem || isGCExecuted) {
                                break;
                            }
                            isGCExecuted = true;
                            System.gc();
                            System.runFinalization();
                        }
                        Log.write("AllocatedMemory: " + lngAllocated + " PresumableFreeMemory: " + lngFreeMemory);
                        final boolean isEmptyClient = RequestRouter.pollingSessions.isEmpty() && RequestRouter.webSocketSessions.isEmpty();
                        // Too little memory refuses the launch only while the WebSocket or polling
                        // map holds a session.
                        if (lngFreeMemory < minMem && !isEmptyClient) {
                            Log.write("Memory to low: " + lngFreeMemory + " of " + (lngAllocated + lngFreeMemory));
                            // The message links to ./w0j41 and suggests 64-bit Java on 64-bit
                            // Windows unless avoidServerVm is set, and more RAM otherwise.
                            final String strTmpScript = lngFreeMemory + " of " + (lngAllocated + lngFreeMemory) + " mb<br /><a target='_blank' href='./w0j41'>" + ((!NSIOServer.avoidServerVm && NSIOServer.isWindows64) ? "Install Java64 bit!" : "Install more RAM!") + "</a>";
                            this.client.send(takePendingScript() + "W.errorLateLogon(22, \"" + strTmpScript + "\");", false);
                            final Object mo3 = new Object();
                            try {
                                synchronized (mo3) {
                                    mo3.wait(2500L);
                                }
                            }
                            catch (Exception ex) {}
                            this.client.close();
                            this.releaseClient();
                            return;
                        }
                    }
                    // Polling clients cap their response size at liveTime.
                    if (this.client instanceof PollingSession) {
                        ((PollingSession)this.client).setMaxResponseSize(liveTime);
                        Log.write("Xhr response max size: " + liveTime);
                    }
                    // For a new session, one message carries the pending prefix, inject data,
                    // startup script, user call and W.finalLoad().
                    this.client.send(takePendingScript() + strInjectData + this.script + w88translation + "W.finalLoad();", false);
                    try {
                        this.client.updateUser(strUserNameOpt);
                    }
                    catch (Exception e4) {}
                    // Registered under its hash, so a later launch with the same -H can resume
                    // this session.
                    RequestRouter.sessionsByKey.put(hashClient, this.client);
                    try {
                        // Logs client IP, host and SSL use; a context without an HttpPipeline is
                        // skipped silently.
                        final HttpPipeline pipeline = (HttpPipeline)this.client.getChannelContext().getPipeline();
                        final String stampTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                        Log.write("Stamp: " + pipeline.clientIp + " > " + ((pipeline.sslPort > 0) ? "SSL " : "") + pipeline.host + " (" + stampTime + ")");
                    }
                    catch (Exception ex) {}
                    if (isVnc || isHyperv || !NSIOServer.printJobsEnabled) {
                        isPrint = false;
                    }
                    // settings.js defaults: six keys map to the flags -h, -z, -F, -x, -a and -X.
                    // The file is parsed only when no defaults are cached or its timestamp has
                    // changed.
                    if (NSIOServer.applySettingsDefaults) {
                        boolean[] defOriginal = NSIOServer.settingsDefaults;
                        final String DEFLIST_FILE = NSIOServer.getBaseDir() + NSIOServer.fileSeparator + NSIOServer.fallbackSubdir + NSIOServer.fileSeparator + "html5" + NSIOServer.fileSeparator + "settings.js";
                        final File fDefL = new File(DEFLIST_FILE);
                        final String[] strDefKeys = { "W.filetransfer", "W.clipboard", "W.sharedfolder", "W.ctraltdel", "W.playsound", "W.printenabled" };
                        final String[] strDefDefaults = { "-h", "-z", "-F", "-x", "-a", "-X" };
                        if (fDefL.exists() && fDefL.length() > 0L) {
                            final long mTime = fDefL.lastModified();
                            if (defOriginal == null || mTime != NSIOServer.settingsModified) {
                                String strTmpDefList = WebSocketUtil.readFile(DEFLIST_FILE);
                                if (strTmpDefList.startsWith(WebSocketUtil.BOM_UTF8)) {
                                    for (strTmpDefList = WebSocketUtil.readFileUtf8(DEFLIST_FILE); strTmpDefList.startsWith(WebSocketUtil.BOM_UTF8); strTmpDefList = strTmpDefList.substring(3)) {}
                                    while (strTmpDefList.length() > 0 && strTmpDefList.charAt(0) == '\ufeff') {
                                        strTmpDefList = strTmpDefList.substring(1);
                                    }
                                }
                                else if (strTmpDefList.startsWith(WebSocketUtil.BOM_UTF16)) {
                                    for (strTmpDefList = WebSocketUtil.readFileUtf16(DEFLIST_FILE); strTmpDefList.startsWith(WebSocketUtil.BOM_UTF16); strTmpDefList = strTmpDefList.substring(2)) {}
                                }
                                else {
                                    while (strTmpDefList.length() > 0) {
                                        final char ch = strTmpDefList.charAt(0);
                                        if (ch >= ' ' && ch <= '~') {
                                            break;
                                        }
                                        strTmpDefList = strTmpDefList.substring(1);
                                    }
                                }
                                // Leading blanks and line breaks are dropped, and the replaceAll2
                                // chain turns \n\r, \r\n and lone \r into \n and then \n into
                                // \r\n. A leading CRLF is added so that every key line can be
                                // found as CRLF plus key.
                                while (strTmpDefList.startsWith(" ") || strTmpDefList.startsWith("\r") || strTmpDefList.startsWith("\n")) {
                                    strTmpDefList = strTmpDefList.substring(1);
                                }
                                strTmpDefList = WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(strTmpDefList, "\n\r", "\n"), "\r\n", "\n"), "\r", "\n"), "\n", "\r\n");
                                if (!strTmpDefList.startsWith("\r\n")) {
                                    strTmpDefList = "\r\n" + strTmpDefList;
                                }
                                final String[] arrDef = strTmpDefList.split("\r\n");
                                strTmpDefList = "";
                                // Leading spaces are removed from each line, so indented
                                // assignments still match.
                                for (int iDefIndex = 0; iDefIndex < arrDef.length; ++iDefIndex) {
                                    while (arrDef[iDefIndex].startsWith(" ")) {
                                        arrDef[iDefIndex] = arrDef[iDefIndex].substring(1);
                                    }
                                    strTmpDefList = strTmpDefList + "\r\n" + arrDef[iDefIndex];
                                }
                                if (!strTmpDefList.startsWith("\r\n")) {
                                    strTmpDefList = "\r\n" + strTmpDefList;
                                }
                                // Checked again under fileLock, so only one thread rebuilds the
                                // table and publishes it with its timestamp.
                                synchronized (ServerState.fileLock) {
                                    defOriginal = NSIOServer.settingsDefaults;
                                    if (defOriginal == null || mTime != NSIOServer.settingsModified) {
                                        // pairs of (pc, mobile) flags per setting
                                        defOriginal = new boolean[strDefKeys.length * 2];
                                        int iIterator = 0;
                                        int iDefPtr = 0;
                                        // Built-in values before the file applies: filetransfer,
                                        // clipboard, playsound and printenabled are on in both
                                        // columns, while sharedfolder and ctraltdel are off.
                                        defOriginal[iIterator++] = true;
                                        defOriginal[iIterator++] = true;
                                        defOriginal[iIterator++] = true;
                                        defOriginal[iIterator++] = true;
                                        defOriginal[iIterator++] = false;
                                        defOriginal[iIterator++] = false;
                                        defOriginal[iIterator++] = false;
                                        defOriginal[iIterator++] = false;
                                        defOriginal[iIterator++] = true;
                                        defOriginal[iIterator++] = true;
                                        defOriginal[iIterator++] = true;
                                        defOriginal[iIterator++] = true;
                                        iIterator = 0;
                                        while (iIterator < strDefKeys.length) {
                                            int posKey;
                                            // The first line starting with the key wins. After
                                            // spaces and '=' are skipped, one opening quote of
                                            // either kind is dropped, along with a following quote
                                            // of the other kind and spaces. Then the prefix
                                            // decides: all, yes or true set both columns, no or
                                            // false clear both, mobile sets only the mobile
                                            // column, pc only the pc column. Example: W.clipboard
                                            // = 'mobile'; gives false, true; any other text keeps
                                            // the default.
                                            if ((posKey = strTmpDefList.indexOf("\r\n" + strDefKeys[iIterator])) >= 0) {
                                                String strDefValue = strTmpDefList.substring(posKey + 2 + strDefKeys[iIterator].length());
                                                while (strDefValue.startsWith(" ") || strDefValue.startsWith("=")) {
                                                    strDefValue = strDefValue.substring(1);
                                                }
                                                if (strDefValue.startsWith("\"")) {
                                                    strDefValue = strDefValue.substring(1);
                                                    if (strDefValue.startsWith("'")) {
                                                        strDefValue = strDefValue.substring(1);
                                                    }
                                                    while (strDefValue.startsWith(" ")) {
                                                        strDefValue = strDefValue.substring(1);
                                                    }
                                                }
                                                else if (strDefValue.startsWith("'")) {
                                                    strDefValue = strDefValue.substring(1);
                                                    if (strDefValue.startsWith("\"")) {
                                                        strDefValue = strDefValue.substring(1);
                                                    }
                                                    while (strDefValue.startsWith(" ")) {
                                                        strDefValue = strDefValue.substring(1);
                                                    }
                                                }
                                                final String strDLC = strDefValue.toLowerCase();
                                                if (strDLC.startsWith("all") || strDLC.startsWith("yes") || strDLC.startsWith("true")) {
                                                    defOriginal[iDefPtr] = true;
                                                    defOriginal[1 + iDefPtr] = true;
                                                }
                                                else if (strDLC.startsWith("no") || strDLC.startsWith("false")) {
                                                    defOriginal[iDefPtr] = false;
                                                    defOriginal[1 + iDefPtr] = false;
                                                }
                                                else if (strDLC.startsWith("mobile")) {
                                                    defOriginal[iDefPtr] = false;
                                                    defOriginal[1 + iDefPtr] = true;
                                                }
                                                else if (strDLC.startsWith("pc")) {
                                                    defOriginal[iDefPtr] = true;
                                                    defOriginal[1 + iDefPtr] = false;
                                                }
                                            }
                                            else {
                                                Log.write("Setting not found: " + strDefKeys[iIterator]);
                                            }
                                            ++iIterator;
                                            iDefPtr += 2;
                                        }
                                        NSIOServer.settingsDefaults = defOriginal;
                                        NSIOServer.settingsModified = mTime;
                                    }
                                }
                                if (defOriginal != null) {
                                    Log.write("Default setting.js security related options > W.filetransfer(" + defOriginal[0] + ":" + defOriginal[1] + ") > W.clipboard(" + defOriginal[2] + ":" + defOriginal[3] + ") > W.sharedfolder(" + defOriginal[4] + ":" + defOriginal[5] + ") > W.ctraltdel(" + defOriginal[6] + ":" + defOriginal[7] + ") > W.playsound(" + defOriginal[8] + ":" + defOriginal[9] + ") > W.printenabled(" + defOriginal[10] + ":" + defOriginal[11] + ")");
                                }
                            }
                        }
                        // The mobile column is used with -K yes, else the pc column; e.g. with -K
                        // yes, entry k reads slot 2k+1.
                        if (defOriginal != null) {
                            final boolean[] arrBuffer = new boolean[defOriginal.length / 2];
                            int iItPlus = 0;
                            if (yesKey) {
                                iItPlus = 1;
                            }
                            for (int iIterate = 0; iIterate < arrBuffer.length; ++iIterate) {
                                arrBuffer[iIterate] = defOriginal[iItPlus];
                                iItPlus += 2;
                            }
                            String strReportEnabled = "";
                            for (int iIterate = 0; iIterate < arrBuffer.length; ++iIterate) {
                                // Each disabled setting forces its flag to no. Existing values are
                                // overwritten, with a log line when they were not already no. A
                                // missing flag is prepended as flag no, except -F and -x, which
                                // are only overwritten. A disabled printenabled also turns
                                // printing off.
                                if (!arrBuffer[iIterate]) {
                                    if (strDefDefaults[iIterate].equals("-X")) {
                                        isPrint = false;
                                    }
                                    boolean isNameChanged = false;
                                    for (int iAd4 = 0; iAd4 < this.args.length - 1; iAd4 += 2) {
                                        if (this.args[iAd4].equals(strDefDefaults[iIterate]) && iAd4 + 1 < this.args.length - 1) {
                                            isNameChanged = true;
                                            if (!this.args[iAd4 + 1].toLowerCase().equals("no")) {
                                                strReportEnabled = strReportEnabled + strDefKeys[iIterate] + " was initially set to: " + this.args[iAd4 + 1] + "\r\n";
                                            }
                                            this.args[iAd4 + 1] = "no";
                                        }
                                    }
                                    if (!isNameChanged && !strDefDefaults[iIterate].equals("-F") && !strDefDefaults[iIterate].equals("-x")) {
                                        final String[] arrNew4 = new String[this.args.length + 2];
                                        arrNew4[0] = strDefDefaults[iIterate];
                                        arrNew4[1] = "no";
                                        for (int iAd5 = 0; iAd5 < this.args.length; ++iAd5) {
                                            arrNew4[iAd5 + 2] = this.args[iAd5];
                                        }
                                        this.args = arrNew4;
                                        strReportEnabled = strReportEnabled + strDefKeys[iIterate] + " was initially enabled\r\n";
                                    }
                                }
                            }
                            if (strReportEnabled.length() > 0) {
                                Log.write(strReportEnabled);
                            }
                        }
                    }
                    // The print folder is basePrintPath with doubled separators collapsed,
                    // followed by jobSeparator, print5 and the computer name.
                    final String strSeparator = NSIOServer.fileSeparator;
                    final String strPrintPath = WebSocketUtil.replaceAll2(basePrintPath, strSeparator + strSeparator, strSeparator) + strSeparator + NSIOServer.jobSeparator + "print5" + strSeparator + computerName;
                    this.client.setPrintPath(strPrintPath);
                    String basePath;
                    // The print URL base is the default host and port over http when no print
                    // server was given; otherwise it is urlBase without trailing spaces.
                    // parentFolderPath is appended in both cases.
                    if (urlBase.length() == 0) {
                        basePath = "http://" + NSIOServer.defaultHost + ":" + NSIOServer.defaultPort + ((NSIOServer.parentFolderPath.length() > 0) ? ("/" + NSIOServer.parentFolderPath) : "");
                    }
                    else {
                        while (urlBase.endsWith(" ")) {
                            urlBase = urlBase.substring(0, urlBase.length() - 1);
                        }
                        basePath = urlBase + ((NSIOServer.parentFolderPath.length() > 0) ? ("/" + NSIOServer.parentFolderPath) : "");
                    }
                    // One print job is shared per URL base and computer. The first session creates
                    // it and starts its thread, and later sessions attach to it. The client's key
                    // is recorded in printJobKeys so that cleanup can find it, even when the job
                    // could not be created.
                    if (isPrint && !NSIOServer.printPolling && !yes5Key) {
                        synchronized (ServerState.printLock) {
                        final Object objValue = ServerState.printJobs.get(basePath + "/prints/" + computerName + "/");
                        if (objValue == null) {
                            try {
                                printJob = new PrintJob(basePath, this.client, computerName, bPrint, basePrintPath);
                                ServerState.printJobs.put(basePath + "/prints/" + computerName + "/", printJob);
                                try {
                                    // A failure to start the thread is logged, while a failure in
                                    // the PrintJob constructor is swallowed.
                                    new Thread(printJob, "jane.doe@mail.example JWPrint").start();
                                }
                                catch (Throwable e5) {
                                    Log.write("Thread error: " + e5.getMessage());
                                }
                            }
                            catch (Throwable ex) {}
                            ServerState.printJobKeys.put(this.client, basePath + "/prints/" + computerName + "/");
                        }
                        else {
                            printJob = (PrintJob)objValue;
                            printJob.attach(this.client, bPrint);
                            ServerState.printJobKeys.put(this.client, basePath + "/prints/" + computerName + "/");
                        }
                        }
                    }
                    else {
                        // Without a print job thread, the engine gets strData: [0] URL base ending
                        // in '/', [1] computer, [2] empty, [3] print5 folder, [4] prints folder,
                        // [5] root with separator, [6] isAddressChanged as text, [7] separator.
                        final String strRootSeparator = NSIOServer.fileSeparator;
                        final String strDataPrintRoot = WebSocketUtil.replaceAll2(basePrintPath + ((NSIOServer.parentFolderPath.length() > 0) ? (strRootSeparator + NSIOServer.parentFolderPath) : NSIOServer.parentFolderPath), strRootSeparator + strRootSeparator, strRootSeparator);
                        String stHTMLink = basePath;
                        if (!basePath.endsWith("/")) {
                            stHTMLink = stHTMLink + "/";
                        }
                        strData = new String[] { stHTMLink, computerName, "", strDataPrintRoot + strRootSeparator + "print5" + strRootSeparator + computerName, strDataPrintRoot + strRootSeparator + "prints" + strRootSeparator + computerName, strDataPrintRoot + strRootSeparator, new StringBuilder().append(isAddressChanged).toString(), strRootSeparator };
                        Log.write("Print polling disabled!");
                    }
                    // Folders created: the print folder, download5 unless file access is fully
                    // off, its shared folder unless file access is off, and for VNC and Hyper-V
                    // the _computer folder. Folders of disabled features are emptied.
                    NSIOServer.ensureDirectory(strPrintPath);
                    if (!NSIOServer.fileAccessFullyDisabled) {
                        NSIOServer.ensureDirectory(BASEPATH + userNameOptLog2 + NSIOServer.jobSeparator + "download5");
                    }
                    if (!NSIOServer.fileAccessDisabled) {
                        NSIOServer.ensureDirectory(BASEPATH + userNameOptLog2 + NSIOServer.jobSeparator + "download5" + userNameOptLog2 + "shared");
                    }
                    if ((isVnc || isHyperv) && !NSIOServer.fileAccessFullyDisabled) {
                        NSIOServer.ensureDirectory(BASEPATH + userNameOptLog2 + NSIOServer.jobSeparator + "download5" + userNameOptLog2 + userName + "_" + computerName);
                    }
                    if (NSIOServer.fileAccessDisabled) {
                        try {
                            ActiveChannel.cleanDirectory(new File(BASEPATH + userNameOptLog2 + NSIOServer.jobSeparator + "download5" + userNameOptLog2 + "shared"), true);
                        }
                        catch (Exception ex) {}
                    }
                    if (NSIOServer.fileAccessFullyDisabled) {
                        try {
                            ActiveChannel.cleanDirectory(new File(BASEPATH + userNameOptLog2 + NSIOServer.jobSeparator + "download5"), true);
                        }
                        catch (Exception ex) {}
                    }
                }
                // RDP and Hyper-V both use RdpSession. Its print data, scripts, user and folder
                // flag are set under its lock before the client gets the session.
                if (!isVnc) {
                    final RdpSession objJwRemote = new RdpSession(this.client);
                    objRemote = objJwRemote;
                    synchronized (objJwRemote.lock) {
                        objJwRemote.engine.printData = strData;
                        objJwRemote.initScript = this.script;
                        objJwRemote.userScript = w88translation;
                        objJwRemote.userName = userName;
                        objJwRemote.noUserFolder = oFlag;
                    }
                    if (isHyperv) {
                        objJwRemote.vmId = hypervVmid;
                    }
                    this.client.setSession(objRemote);
                    // Download folders: the user_computer folder, a name joining user and
                    // computer, the download5 root and the computer name; the shared folder sits
                    // beside them in download5.
                    objJwRemote.setFolders(BASEPATH + this.getSeparator() + NSIOServer.jobSeparator + "download5" + this.getSeparator() + userName + "_" + computerName, userName + computerName, BASEPATH + this.getSeparator() + NSIOServer.jobSeparator + "download5" + this.getSeparator(), computerName);
                    objJwRemote.setSharedFolder(BASEPATH + this.getSeparator() + NSIOServer.jobSeparator + "download5" + this.getSeparator() + "shared");
                }
                else {
                    // VncSession receives the current -p value, which the credential lookup may
                    // have replaced.
                    final VncSession objVncRemote = new VncSession(this.client, booleanPort);
                    objRemote = objVncRemote;
                    synchronized (objVncRemote.lock) {
                        objVncRemote.initScript = this.script;
                        objVncRemote.userScript = w88translation;
                        objVncRemote.userName = userName;
                    }
                    this.client.setSession(objRemote);
                    objVncRemote.setFolders(BASEPATH + this.getSeparator() + NSIOServer.jobSeparator + "download5" + this.getSeparator() + userName + "_" + computerName, BASEPATH + this.getSeparator() + NSIOServer.jobSeparator + "download5" + this.getSeparator(), computerName);
                    objVncRemote.setSharedFolder(BASEPATH + this.getSeparator() + NSIOServer.jobSeparator + "download5" + this.getSeparator() + "shared");
                }
                // isRead marks a failed connect loop, after which the remote session is stopped;
                // script is the farewell sent to the browser.
                boolean isRead = false;
                String script = "W.disconn();";
                try {
                    if (this.client != null) {
                        try {
                            HttpRequest reqHead = null;
                            if (this.client instanceof PollingSession) {
                                reqHead = ((PollingSession)this.client).request;
                            }
                            else if (this.client instanceof WebSocketSession) {
                                reqHead = ((WebSocketSession)this.client).request;
                            }
                            String strAppend;
                            // With rdpListAttachment on, the Host header and its part before ':'
                            // are stored, each ending in ';'; e.g. host:8443 gives
                            // host:8443;host;.
                            if (reqHead != null && NSIOServer.rdpListAttachment && (strAppend = reqHead.headers().get("Host")) != null && strAppend.length() > 0) {
                                String strHstBuffer = strAppend;
                                if (!strAppend.endsWith(";")) {
                                    strHstBuffer = strHstBuffer + ";";
                                }
                                final int pind = strAppend.indexOf(":");
                                String strHostOnly;
                                if (pind >= 0 && (strHostOnly = strAppend.substring(0, pind)).length() > 0) {
                                    if (!strHostOnly.endsWith(";")) {
                                        strHostOnly = strHostOnly + ";";
                                    }
                                    strHstBuffer = strHstBuffer + strHostOnly;
                                }
                                if (this.client.getSession() instanceof RdpSession) {
                                    ((RdpSession)this.client.getSession()).hostNames = strHstBuffer;
                                }
                                else {
                                    ((VncSession)this.client.getSession()).hostNames = strHstBuffer;
                                }
                            }
                        }
                        catch (Exception ex) {}
                    }
                    // Polling clients wait up to 300 ms for a context to appear. connect runs only
                    // while isRestartRequested reports true, and the flag is cleared before each
                    // call, so a request raised during a connection leads to one more run.
                    if (this.client instanceof PollingSession) {
                        if (this.client.getChannelContext() == null) {
                            final Object object = new Object();
                            try {
                                synchronized (object) {
                                    object.wait(300L);
                                }
                            }
                            catch (Exception ex) {}
                        }
                        while (this.client.isRestartRequested()) {
                            this.client.setRestartRequested(false);
                            if (this.client.getSession() instanceof RdpSession) {
                                ((RdpSession)this.client.getSession()).connect(this.args);
                            }
                            else {
                                ((VncSession)this.client.getSession()).connect(this.args);
                            }
                        }
                    }
                    else if (this.client instanceof WebSocketSession) {
                        // WebSocket clients reconnect only while their channel is open.
                        while (this.client.isRestartRequested() && this.client.getChannelContext() != null && this.client.getChannelContext().getChannel() != null && this.client.getChannelContext().getChannel().isOpen()) {
                            this.client.setRestartRequested(false);
                            if (this.client.getSession() instanceof RdpSession) {
                                ((RdpSession)this.client.getSession()).connect(this.args);
                            }
                            else {
                                ((VncSession)this.client.getSession()).connect(this.args);
                            }
                        }
                    }
                }
                catch (Exception caughtThrowable) {
                    // Connect errors add W.conAlert(). An ArithmeticException instead drops the
                    // hash mapping and sends a reload script.
                    script = script + "W.conAlert();";
                    Log.write("ERROR catched main run 2469!: " + caughtThrowable.getMessage());
                    if (caughtThrowable instanceof ArithmeticException) {
                        if (this.client.getKey().length() > 0) {
                            RequestRouter.sessionsByKey.remove(this.client.getKey());
                        }
                        script = "W.cleanOnUnload();W.resetWinname();W.R_E_L();";
                    }
                    isRead = true;
                    Log.error(caughtThrowable);
                }
                // The farewell script goes out, and after a failure the remote session is stopped.
                if (this.client != null) {
                    this.client.send(script, false);
                    if (isRead) {
                        this.client.getSession().stop();
                    }
                }
                // The client is detached from printing, and the thread pauses for 4 s before
                // teardown.
                this.client.setConnected(false);
                if (printJob != null) {
                    printJob.detach(this.client);
                }
                ServerState.printJobKeys.remove(this.client);
                final Object waitObject = new Object();
                synchronized (waitObject) {
                    waitObject.wait(4000L);
                }
            }
            catch (Exception ex) {}
            // Exceptions from setup or connect land in the empty catch above, and teardown
            // continues from whatever state was reached. The RDP session's final user name decides
            // which download folder is cleaned.
            if (objRemote != null && objRemote instanceof RdpSession) {
                final RdpSession objRemoteJW = (RdpSession)objRemote;
                try {
                    synchronized (objRemoteJW.lock) {
                        userNameOptLog = objRemoteJW.userName;
                    }
                }
                catch (Exception ex) {}
            }
            // Disposable clients are closed and removed from the registry and from the key and
            // transport maps; the removed flag gates the key and map removal.
            if (this.client.isDisposable()) {
                this.client.close();
                if (this.client instanceof WebSocketSession) {
                    if (!((WebSocketSession)this.client).removed) {
                        if (this.client.getKey().length() > 0) {
                            RequestRouter.sessionsByKey.remove(this.client.getKey());
                        }
                        ((WebSocketSession)this.client).removed = true;
                        RequestRouter.webSocketSessions.remove(this.client.getId());
                    }
                    RequestRouter.sessionRegistry.remove(this.client);
                }
                else if (this.client instanceof PollingSession) {
                    if (!((PollingSession)this.client).removed) {
                        if (this.client.getKey().length() > 0) {
                            RequestRouter.sessionsByKey.remove(this.client.getKey());
                        }
                        ((PollingSession)this.client).removed = true;
                        RequestRouter.pollingSessions.remove(this.client.getId());
                    }
                    RequestRouter.sessionRegistry.remove(this.client);
                }
            }
            // References and buffers are dropped before folder cleanup, which needs only
            // computerName, userName, basePrintPath and strData.
            this.client.setSink((ResponseSink)null);
            this.client.clearQueue();
            this.client.clearData();
            if (this.client instanceof WebSocketSession) {
                ((WebSocketSession)this.client).handshake = null;
            }
            this.client = null;
            this.args = null;
            System.gc();
            System.runFinalization();
            // sessions still using the same unique id
            RemoteSession[] activeSessions = null;
            // Collects the remote sessions of all live WebSocket and polling sessions whose unique
            // id equals this computer name; the array grows by one slot per match.
            if (!RequestRouter.webSocketSessions.isEmpty()) {
                for (final WebSocketSession socketConnection : RequestRouter.webSocketSessions.values()) {
                    final RemoteSession session = socketConnection.getSession();
                    if (session != null && computerName.equals(session.getUniqueId())) {
                        if (activeSessions == null) {
                            activeSessions = new RemoteSession[] { session };
                            continue;
                        }
                        final RemoteSession[] grown = new RemoteSession[activeSessions.length + 1];
                        for (int iSession = 0; iSession < activeSessions.length; ++iSession) {
                            grown[iSession] = activeSessions[iSession];
                        }
                        grown[grown.length - 1] = session;
                        activeSessions = grown;
                    }
                }
            }
            if (!RequestRouter.pollingSessions.isEmpty()) {
                for (final PollingSession httpConnection : RequestRouter.pollingSessions.values()) {
                    final RemoteSession session = httpConnection.getSession();
                    if (session != null && computerName.equals(session.getUniqueId())) {
                        if (activeSessions == null) {
                            activeSessions = new RemoteSession[] { session };
                            continue;
                        }
                        final RemoteSession[] grown = new RemoteSession[activeSessions.length + 1];
                        for (int iSession = 0; iSession < activeSessions.length; ++iSession) {
                            grown[iSession] = activeSessions[iSession];
                        }
                        grown[grown.length - 1] = session;
                        activeSessions = grown;
                    }
                }
            }
            // With -D yes, a user_computer folder is emptied when no collected session uses that
            // user and computer. This is done first for the name the RDP session ended with, when
            // it differs, and then for the launch name.
            if (bPrint) {
                if (!userNameOptLog.equals(userName)) {
                    boolean isUnused = true;
                    if (activeSessions != null) {
                        final String strFolderKey = userNameOptLog + "_" + computerName;
                        for (int iSession = 0; iSession < activeSessions.length; ++iSession) {
                            final RemoteSession session = activeSessions[iSession];
                            if ((session.getUserName() + "_" + session.getUniqueId()).equals(strFolderKey)) {
                                isUnused = false;
                                break;
                            }
                        }
                    }
                    if (isUnused) {
                        try {
                            ActiveChannel.cleanDirectory(new File(basePrintPath + this.getSeparator() + NSIOServer.jobSeparator + "download5" + this.getSeparator() + userNameOptLog + "_" + computerName), true);
                        }
                        catch (Exception ex) {}
                    }
                }
                boolean isUnused = true;
                if (activeSessions != null) {
                    final String strFolderKey = userName + "_" + computerName;
                    for (int iSession = 0; iSession < activeSessions.length; ++iSession) {
                        final RemoteSession session = activeSessions[iSession];
                        if ((session.getUserName() + "_" + session.getUniqueId()).equals(strFolderKey)) {
                            isUnused = false;
                            break;
                        }
                    }
                }
                if (isUnused) {
                    try {
                        ActiveChannel.cleanDirectory(new File(basePrintPath + this.getSeparator() + NSIOServer.jobSeparator + "download5" + this.getSeparator() + userName + "_" + computerName), true);
                    }
                    catch (Exception ex) {}
                }
            }
            // The print5 and prints folders are emptied and deleted only when no collected session
            // uses this computer name.
            if (strData != null && activeSessions == null) {
                try {
                    ActiveChannel.cleanDirectory(new File(strData[3]), true);
                }
                catch (Exception ex) {}
                try {
                    new File(strData[3]).delete();
                }
                catch (Exception ex) {}
                try {
                    ActiveChannel.cleanDirectory(new File(strData[4]), true);
                }
                catch (Exception ex) {}
                try {
                    new File(strData[4]).delete();
                    return;
                }
                catch (Exception ex) {
                    return;
                }
            }
            return;
        }
        // With no print job map or no arguments, the client gets error 31 and is closed after the
        // usual pause.
        Log.write("Arguments wrong: " + this.args + ((this.args != null) ? (" (" + this.args.length + ")") : "") + " >> " + ServerState.printJobs);
        this.client.send(takePendingScript() + "W.errorLateLogon(31, \"<br />Wrong arguments\");", false);
        final Object object3 = new Object();
        try {
            synchronized (object3) {
                object3.wait(2500L);
            }
        }
        catch (Exception ex) {}
        this.client.close();
        this.releaseClient();
    }
}
