package com.selranex.socketjw;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

import com.IdnConverter;
import com.Log;

/**
 * Rebuilds the forwarding tables from balance.bin and publishes them into NSIOServer's shared
 * maps. "key=target" lines are forwarding rules. Lines without "=" are CONNECT filter rules
 * "host:port[ (user:pass)]".
 */
public final class BalanceRulesLoader implements Runnable {

    /**
     * A non-zero count sets NSIOServer.balancedDomainsOnly after parsing.
     */
    private int balancedDomainCount = 0;

    @Override
    public final void run() {

        String hts = "";

        final String fileSepa = NSIOServer.fileSeparator;

        // File and upload rules are collected locally and published only at the end.
        ConcurrentHashMap balanceFileRules = new ConcurrentHashMap();
        ConcurrentHashMap balanceUploadRules = new ConcurrentHashMap();

        // Parsing and publishing both run under balanceLock, so two reloads cannot interleave
        // their updates.
        synchronized (NSIOServer.balanceLock) {

            // Entries built by buildCgiBalanceMap are already present. Every put below happens
            // only for an absent key, so those entries and earlier lines of the file win over
            // later duplicates.
            ConcurrentHashMap balanceRules = NSIOServer.loadCgiBalanceMap();

            ConcurrentHashMap balanceServer = NSIOServer.serverBalance;
            ConcurrentHashMap balanceServerFile = NSIOServer.fileBalance;
            ConcurrentHashMap balanceServerUploadFile = NSIOServer.uploadBalance;

            // The first read is only used to detect a byte order mark. When one is found, the file
            // is read again in the matching encoding.
            String balanceAll = WebSocketUtil.readFile(NSIOServer
                    .getBaseDirectory() + "balance.bin");

            // strip leading byte order marks
            if (balanceAll.startsWith(WebSocketUtil.BOM_UTF8)) {

                balanceAll = WebSocketUtil.readFileUtf8(NSIOServer
                        .getBaseDirectory() + "balance.bin");

                // Repeated marks are removed. The second loop drops any U+FEFF characters still
                // present after decoding.
                while (balanceAll.startsWith(WebSocketUtil.BOM_UTF8)) {
                    balanceAll = balanceAll.substring(3);
                }

                while (balanceAll.length() > 0
                        && balanceAll.charAt(0) == 0xFEFF) {
                    balanceAll = balanceAll.substring(1);
                }

            } else if (balanceAll.startsWith(WebSocketUtil.BOM_UTF16)) {

                balanceAll = WebSocketUtil.readFileUtf16(NSIOServer
                        .getBaseDirectory() + "balance.bin");

                while (balanceAll.startsWith(WebSocketUtil.BOM_UTF16)) {
                    balanceAll = balanceAll.substring(2);
                }

            } else {

                // skip leading non-printable characters
                char theChar;
                // With no mark, leading characters outside 32..126 (controls, non-ASCII) are
                // dropped, so the first key starts printable.
                while (balanceAll.length() > 0) {
                    theChar = balanceAll.charAt(0);
                    if (theChar < 32 || theChar > 126) {
                        balanceAll = balanceAll.substring(1);
                    } else {
                        break;
                    }
                }

            }

            if (balanceAll.length() > 0) {
                // Any unexpected exception stops parsing the remaining lines. Rules collected so
                // far are still published below.
                try {
                    // "\r" becomes "\n" and doubled newlines collapse, so "\r\n" files split like
                    // "\n" files. Leftover empty lines are skipped by the length check.
                    String[] balance = WebSocketUtil.splitOnChar(
                                      WebSocketUtil.replaceAll2(
                                      WebSocketUtil.replaceAll2(balanceAll,
                                            "\r", "\n"),
                                            "\n\n", "\n"),
                                            '\n');
                    for (int i = 0; i < balance.length; i++) {

                        boolean rdpBalance = false;

                        // Semicolons and spaces are trimmed at both ends, so "; a=b ;" becomes
                        // "a=b".
                        while (balance[i].startsWith(";") || balance[i].startsWith(" ")) {
                            balance[i] = balance[i].substring(1);
                        }

                        while (balance[i].endsWith(";") || balance[i].endsWith(" ")) {
                            balance[i] = balance[i].substring(0, balance[i].length() - 1);
                        }

                        if (balance[i].length() > 0) {
                            int ils = balance[i].indexOf("=");
                            String ytToChangeRemote;
                            // Only the first "=" splits key from target; the target may contain
                            // more.
                            if (ils >= 0) {

                                ytToChangeRemote =  balance[i].substring(0, ils);
                                while (ytToChangeRemote.endsWith(" ")) {
                                    ytToChangeRemote =  ytToChangeRemote.substring(0, ytToChangeRemote.length() - 1);
                                }

                                hts =  balance[i].substring(ils + 1);

                                while (hts.startsWith(" ")) {
                                    hts = hts.substring(1);
                                }

                                while (hts.startsWith("\"")) {
                                    hts = hts.substring(1);
                                }

                                while (hts.endsWith("\"")) {
                                    hts = hts.substring(0, hts.length() - 1);
                                }

                                String rfi = "";

                                // Rules with an empty key or target are ignored without a log
                                // entry.
                                if (ytToChangeRemote.length() > 0 && hts.length() > 0) {

                                    // correct rules, valid and long enough

                                    while (ytToChangeRemote.endsWith("/")
                                                  || ytToChangeRemote.endsWith("\\")) {
                                        ytToChangeRemote = ytToChangeRemote.substring(0,
                                                              ytToChangeRemote.length() - 1);
                                    }


                                    if (ytToChangeRemote.startsWith("127.0.0.1/~~")) {

                                        rfi = ytToChangeRemote.substring(9);
                                        ytToChangeRemote = "localhost";

                                    } else if (ytToChangeRemote.startsWith("/")) {

                                        // A path key that does not start with "/~~" is skipped.
                                        if (!ytToChangeRemote.startsWith("/~~")) {
                                            continue;
                                        }
                                        rfi = ytToChangeRemote;
                                        ytToChangeRemote = "localhost";

                                    } else if (ytToChangeRemote.startsWith("localhost/")) {

                                        if (!ytToChangeRemote.startsWith("localhost/~~")) {
                                            continue;
                                        }
                                        // "localhost" is also 9 characters, so "localhost/~~app"
                                        // gives rfi "/~~app".
                                        rfi = ytToChangeRemote.substring(9);
                                        ytToChangeRemote = "localhost";

                                    } else if (ytToChangeRemote.startsWith("~~")) {

                                        // map to default host
                                        rfi = "/" + ytToChangeRemote;
                                        // "~~app" becomes "/~~app", the same form the other path
                                        // keys produce.
                                        ytToChangeRemote = "localhost";

                                    }

                                    if (rfi.length() <= 0) {

                                        // host without port
                                        int ifcs = ytToChangeRemote.indexOf(":");
                                        if (ifcs >= 0) {
                                            ytToChangeRemote = ytToChangeRemote.substring(0, ifcs);
                                        }

                                    }

                                    Object fileTarget[] = null;

                                    // toYt is taken before a leading backslash is removed from the
                                    // target.
                                    int toYt = hts.indexOf(":");

                                    int defaultFilePort = -1;
                                    // A leading backslash is always removed. The -2 upload-only
                                    // marker is set only when autoPortFlag is on.
                                    if (hts.startsWith("\\")) {
                                        if (NSIOServer.autoPortFlag) {
                                            defaultFilePort = -2; // marks an upload-only directory
                                        }
                                        hts = hts.substring(1);
                                    }

                                    // A drive-letter path ("C:\...", colon at index 1 after
                                    // stripping) or a leading "/" means a local directory, not
                                    // host:port. The colon is then ignored and trailing separators
                                    // are cut.
                                    if (toYt >= 0 && (hts.startsWith(":\\", 1) || hts.startsWith("/"))) {
                                        toYt = -1;
                                        while (hts.endsWith("/") || hts.endsWith("\\")) {
                                            hts = hts.substring(0, hts.length() - 1);
                                        }
                                    }

                                    // target host with default port 80
                                    fileTarget = new Object[2];
                                    fileTarget[0] = hts;
                                    fileTarget[1] = new int[1];
                                    ((int[]) fileTarget[1])[0] = 80;

                                    int toPort = 80;
                                    String toRemoteHost = "";

                                    if (toYt >= 0) {

                                        int rdpIndex = hts.indexOf("RDPPORT", toYt);
                                        if (rdpIndex >= 0) {
                                            hts = hts.substring(0, rdpIndex);
                                            while (hts.endsWith(" ")) {
                                                hts = hts.substring(0, hts.length() - 1);
                                            }
                                            rdpBalance = true;
                                        }

                                        try {

                                            // An empty, non-numeric or non-positive port falls
                                            // back to 80, so "host:" and "host:abc" both give port
                                            // 80.
                                            toPort = Integer.parseInt(hts.substring(toYt + 1));

                                            if (toPort <= 0) {
                                                toPort = 80;
                                            }

                                        } catch (Exception e) {

                                            toPort = 80;

                                        }

                                        toRemoteHost = hts.substring(0, toYt);

                                        // Host target layout is [0] host name and [1] int[1] port.
                                        // RDP rules add [2] int[1] holding 1.
                                        fileTarget = new Object[2];
                                        fileTarget[0] = toRemoteHost;
                                        fileTarget[1] = new int[1];
                                        ((int[]) fileTarget[1])[0] = toPort;

                                        if (rdpBalance) {

                                            fileTarget = new Object[3];
                                            fileTarget[0] = toRemoteHost;
                                            fileTarget[1] = new int[1];
                                            ((int[]) fileTarget[1])[0] = toPort;
                                            fileTarget[2] = new int[1];
                                            ((int[]) fileTarget[2])[0] = 1;

                                        }

                                    } else {

                                        // directory target
                                        toRemoteHost = hts;

                                        // A colon-less target ending in RDPPORT has no port to use
                                        // and is skipped.
                                        if (toRemoteHost.endsWith("RDPPORT")) {
                                            continue;
                                        }

                                        // Only drive-letter or "/" targets are directories. Other
                                        // colon-less targets fall through as host names on port
                                        // 80.
                                        if (toRemoteHost.startsWith(":\\", 1) || hts.startsWith("/")) {

                                            // A missing directory is created. If creation fails it
                                            // is only logged and the rule is still registered. An
                                            // existing plain file rejects the rule.
                                            File xomD = new File(toRemoteHost);
                                            if (!xomD.exists()) {
                                                try {
                                                    xomD.mkdirs();
                                                } catch (Exception e) {
                                                }
                                                if (!xomD.exists()) {
                                                    Log.log(
                                                            "Directory can't be created: "
                                                                    + toRemoteHost);
                                                }
                                            } else {
                                                if (!xomD.isDirectory()) {
                                                    Log.log("Directory is a file: "
                                                                    + toRemoteHost
                                                                    + " can't be used, delete it before!");
                                                    continue;
                                                }
                                            }

                                            // The check starts at index 1, so "?:\Windows" is
                                            // refused on any drive letter and in any letter case.
                                            if (toRemoteHost.toLowerCase().startsWith(":\\windows", 1)) {
                                                Log.log("Directory under ?:\\Windows is not allowed due security: "
                                                              + toRemoteHost);
                                                continue;
                                            }

                                            // Directory target layout is [0] default host, [1]
                                            // int[1] default port, [2] directory path and [3]
                                            // int[1] file port (-1, or -2 for upload-only).
                                            fileTarget = new Object[4];

                                            fileTarget[1] = new int[1];
                                            fileTarget[0] = NSIOServer.defaultHost;
                                            ((int[]) fileTarget[1])[0] = NSIOServer.defaultPort;
                                            // The canonical path is used when it can be computed,
                                            // otherwise the raw path. Either way the stored
                                            // directory ends in a separator.
                                            try {
                                              fileTarget[2] = (new File(toRemoteHost)
                                                                    .getCanonicalPath());
                                            } catch (Exception e) {
                                              fileTarget[2] = toRemoteHost;
                                            }

                                            // directory paths end with a separator
                                            if (((String) fileTarget[2]).length() > 0
                                                && !((String) fileTarget[2]).endsWith("/")
                                                && !((String) fileTarget[2]).endsWith("\\")) {
                                                fileTarget[2] = ((String) fileTarget[2]) + fileSepa;
                                            }

                                            fileTarget[3] = new int[1];
                                            ((int[]) fileTarget[3])[0] = defaultFilePort;

                                            // Upload-only directories go into the upload map only.
                                            // Others go into both the file and the upload map.
                                            // clearPrintJobDirs runs only when a key is first
                                            // registered.
                                            if (NSIOServer.autoPortFlag && defaultFilePort == -2) {
                                                // upload-only directory
                                                if (balanceUploadRules
                                                        .get(ytToChangeRemote
                                                             + rfi) == null) {
                                                    balanceUploadRules.put(ytToChangeRemote
                                                                                  + rfi, fileTarget);
                                                    Log.log("Internal file uploads only, "
                                                                   + "setup your third web server for forwarding to: "
                                                                       + toRemoteHost);
                                                    NSIOServer.clearPrintJobDirs(fileSepa, (String) fileTarget[2]);
                                                }
                                            } else {
                                                if (balanceFileRules
                                                        .get(ytToChangeRemote
                                                             + rfi) == null) {
                                                      balanceFileRules.put(ytToChangeRemote
                                                                                  + rfi, fileTarget);
                                                      Log.log("Forward: "
                                                                 + ytToChangeRemote
                                                                 + rfi
                                                                 + " to file: "
                                                                   + toRemoteHost);
                                                }
                                                if (balanceUploadRules
                                                        .get(ytToChangeRemote
                                                             + rfi) == null) {
                                                    balanceUploadRules.put(ytToChangeRemote
                                                                                  + rfi, fileTarget);
                                                    NSIOServer.clearPrintJobDirs(fileSepa, (String) fileTarget[2]);
                                              }
                                            }
                                            // Directory rules never reach balanceRules or the name
                                            // lookup below.
                                            continue;
                                        }
                                    }

                                    // The resolved address is only used for the log line;
                                    // fileTarget keeps the name. A failed lookup is logged and the
                                    // name is used.
                                    String reallyToRemoteHost = toRemoteHost;

                                    try {

                                        InetAddress theAdd = InetAddress
                                                .getByName(toRemoteHost);

                                        reallyToRemoteHost = theAdd
                                                .getHostAddress();

                                        if (reallyToRemoteHost == null) {
                                            reallyToRemoteHost = toRemoteHost;
                                            throw new Exception(
                                                    "Error parsing rules in domain: "
                                                            + balance[i]);
                                        }

                                    } catch (Exception e) {

                                        reallyToRemoteHost = toRemoteHost;

                                        Log.logException(e);

                                    }

                                    if (balanceRules.get((rdpBalance ? "RDPPORT_" : "")
                                                          + ytToChangeRemote + rfi) == null) {
                                        balanceRules.put((rdpBalance ? "RDPPORT_" : "") + ytToChangeRemote + rfi,
                                                             fileTarget);
                                        // Only plain host rules count: no RDP, no path, non-empty
                                        // host.
                                        if (rdpBalance == false
                                              && rfi.length() == 0
                                              && ytToChangeRemote.length() > 0) {
                                            balancedDomainCount++;
                                        }
                                        // punycode form of the domain
                                        String ircuYZ = "";
                                        // Each dot-separated label is encoded. A trailing "-" is
                                        // trimmed, and "xn--" is prefixed when the result differs
                                        // from the label. The encoded name is stored as a second
                                        // key for the same target. If encoding throws, the rule
                                        // keeps only its original key.
                                        try {
                                            if (ytToChangeRemote.indexOf(".") >= 0) {
                                                String[] dom = WebSocketUtil.splitOnChar(ytToChangeRemote, '.');
                                                for (int iz = 0; iz < dom.length; iz++) {
                                                    String uny = IdnConverter.encode(dom[iz]);
                                                    if (uny.endsWith("-")) {
                                                        uny = uny.substring(0, uny.length() - 1);
                                                    }
                                                    if (!uny.equals(dom[iz])) {
                                                        uny = "xn--" + uny;
                                                    }
                                                    ircuYZ = ircuYZ + uny + ".";
                                                }
                                                if (ircuYZ.endsWith(".")) {
                                                    ircuYZ = ircuYZ.substring(0, ircuYZ.length() - 1);
                                                }
                                            } else {
                                                String uny = IdnConverter.encode(ytToChangeRemote);
                                                if (uny.endsWith("-")) {
                                                    uny = uny.substring(0, uny.length() - 1);
                                                }
                                                if (!uny.equals(ytToChangeRemote)) {
                                                    uny = "xn--" + uny;
                                                }
                                                ircuYZ = uny;
                                            }
                                            // When the encoded name equals the original, the key
                                            // already exists and nothing is added.
                                            if (ircuYZ.length() > 0) {
                                                if (balanceRules.get((rdpBalance ? "RDPPORT_" : "")
                                                          + ircuYZ + rfi) == null) {
                                                    balanceRules.put((rdpBalance ? "RDPPORT_" : "") + ircuYZ + rfi,
                                                                         fileTarget);
                                                }
                                            }
                                        } catch (Exception iznr) {
                                        }
                                        if (rdpBalance == false) {
                                            Log.log(
                                               "Forward: "
                                                   + ytToChangeRemote
                                                   + rfi
                                                   + (ytToChangeRemote.equals(ircuYZ) ?
                                                          "" : "("+ircuYZ+")")
                                                   + " to: "
                                                   + (String) fileTarget[0]
                                                   + ":"
                                                   + ((int[]) fileTarget[1])[0]
                                                   + " ("
                                                   + reallyToRemoteHost
                                                   + ")"
                                               );
                                        } else {
                                            Log.log(
                                               "Forward: "
                                                   + ytToChangeRemote
                                                   + rfi
                                                   + (ytToChangeRemote.equals(ircuYZ) ?
                                                          "" : "("+ircuYZ+")")
                                                   + " to: "
                                                   + (String) fileTarget[0]
                                                   + ":"
                                                   + ((int[]) fileTarget[1])[0]
                                                   + " ("
                                                   + reallyToRemoteHost
                                                   + ")"
                                                   + " RDP DIRECT"
                                               );
                                        }
                                    }
                                }
                            } else {

                                // CONNECT filter rules: host:port with optional " (user:pass)"
                                String ilrt = balance[i];

                                String filter = "";
                                String opcx = "";

                                while (ilrt.startsWith(" ")) {
                                    ilrt = ilrt.substring(1);
                                }

                                while (ilrt.endsWith(" ")) {
                                    ilrt = ilrt.substring(0, ilrt.length() - 1);
                                }

                                // Credentials are accepted only when " (" follows the first colon,
                                // a ")" closes them and they contain ":". "proxy.example.org:443
                                // (user:pw)" gives host:port "proxy.example.org:443" and
                                // credentials "user:pw". Any other form is logged and dropped.
                                int ddp = ilrt.indexOf(":");
                                int dpp = ilrt.indexOf(" (");

                                if (ddp >= 0 && dpp >= 0) {

                                    if (dpp > ddp) {

                                        String authPart = ilrt.substring(dpp + 2);

                                        ilrt = ilrt.substring(0, dpp);

                                        while (ilrt.endsWith(" ")) {
                                            ilrt = ilrt.substring(0, ilrt.length() - 1);
                                        }

                                        int op = authPart.lastIndexOf(")");
                                        if (op >= 0) {

                                            String credentials = authPart.substring(0, op);

                                            int userEnd = credentials.indexOf(":");
                                            if (userEnd >= 0) {

                                                // filter keeps only the user name, for logging. The
                                                // password appears only inside opcx.
                                                filter = credentials.substring(0, userEnd); // string till :

                                                opcx = " (" + credentials + ")";

                                            } else {

                                                ddp = -1;

                                            }

                                        } else {

                                            ddp = -1;

                                        }

                                    } else {

                                        ddp = -1;

                                    }

                                    if (ddp == -1) {
                                        Log.log("Error parsing forward rules in basic auth, fix it: "
                                                  + balance[i]);
                                    }
                                }

                                // A line with neither "=" nor ":" ends here without a log entry.
                                if (ddp >= 0) {

                                    String host = ilrt.substring(0, ddp);
                                    String port = ilrt.substring(ddp + 1);

                                    int theport = 0;

                                    if (host.length() > 0
                                           && port.length() > 0) {

                                        String httpsConnectHost = "";

                                        try {

                                            // Port "*" is stored as -1 and written back as "*".
                                            // Otherwise a positive integer is required, or the
                                            // rule is dropped.
                                            if (!port.equals("*")) {
                                                try {
                                                    theport = Integer.parseInt(port);
                                                } catch (Exception e) {
                                                    theport = 0;
                                                }
                                                if (theport <= 0) {
                                                    Log.log("Error parsing forward rules in port evaluation: "
                                                          + balance[i]);
                                                    continue;
                                                }
                                            } else {
                                                theport = -1;
                                            }

                                            InetAddress theAdd = InetAddress.getByName(host);

                                            httpsConnectHost = theAdd.getHostAddress();

                                            if (httpsConnectHost == null) {
                                                httpsConnectHost = host;
                                                throw new Exception(
                                                              "Error parsing forward rules in domain: "
                                                               + balance[i]);
                                            }

                                        } catch (Exception e) {

                                            httpsConnectHost = host;

                                            Log.logException(e);

                                        }

                                        synchronized (balanceRules) {

                                             // resolved address differs from the host name
                                             if (!host.equals(httpsConnectHost)) {

                                                 String dsche = "";
                                                 dsche = httpsConnectHost
                                                              + ":" + (theport == -1 ? "*" : theport) + ";";
                                                 // with basic authentication
                                                 String filterRule = httpsConnectHost
                                                            + ":" + (theport == -1 ? "*" : theport) + opcx + ";";
                                                 // A rule text already present in connectFilterRules
                                                 // is not appended again. This loader only ever
                                                 // appends to that string and never resets it.
                                                 if (NSIOServer.connectFilterRules.indexOf(filterRule) == -1) {
                                                     NSIOServer.connectFilterRules = NSIOServer
                                                                                         .connectFilterRules + filterRule;
                                                     if (opcx.length() > 0) {
                                                         Log.log("Forward CONNECT filter with basic auth: "
                                                                   + filter + "@" + dsche);
                                                     } else {
                                                         Log.log("Forward CONNECT filter: "
                                                                        + dsche);
                                                     }
                                                 } else {
                                                      Log.log("Forward CONNECT filter already in rules: "
                                                                        + dsche);
                                                 }
                                                 httpsConnectHost = host;
                                             }

                                             String dsche = "";
                                             dsche = httpsConnectHost
                                                          + ":" + (theport == -1 ? "*" : theport) + ";";
                                             // with basic authentication
                                             String filterRule = httpsConnectHost
                                                          + ":" + (theport == -1 ? "*" : theport) + opcx + ";";
                                             if (NSIOServer.connectFilterRules.indexOf(filterRule) == -1) {
                                                 NSIOServer.connectFilterRules = NSIOServer
                                                                                     .connectFilterRules + filterRule;
                                                 if (opcx.length() > 0) {
                                                     Log.log("Forward CONNECT filter with basic auth: "
                                                               + filter + "@" + dsche);
                                                 } else {
                                                     Log.log("Forward CONNECT filter: "
                                                             + dsche);
                                                 }
                                             } else {
                                                 Log.log("Forward CONNECT filter already in rules: "
                                                             + dsche);
                                             }

                                        }
                                    } else {
                                        Log.log("Error parsing forward rules in length: "
                                                + balance[i]);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }

            int hashSize = 0;

            // putAll before retainAll means readers never see an empty map during a reload.
            // retainAll then drops keys left from earlier loads. Values are the instances just
            // stored, so matching pairs survive.
            synchronized (balanceServer) {

                if (!balanceRules.isEmpty()) {

                    balanceServer.putAll(balanceRules);
                    NSIOServer.serverBalanceEnabled = true;
                    NSIOServer.balancedDomainsOnly = (balancedDomainCount > 0 ? true : false);

                    hashSize = balanceServer.size();

                    // When sizes are equal, every shared key came from the new rules, so nothing
                    // stale remains.
                    if (hashSize > balanceRules.size()) {
                        try {
                            balanceServer.entrySet()
                                         .retainAll(balanceRules.entrySet());
                            Log.log("Collection balanceServer retained: "
                                          + hashSize + ">"
                                          + balanceServer.size());
                        } catch (Exception e) {
                        }
                    }

                } else {

                    // An empty rule set switches server balancing off and clears the shared map.
                    NSIOServer.serverBalanceEnabled = false;
                    NSIOServer.balancedDomainsOnly = false;
                    balanceServer.clear();

                }

                // The file and upload maps are published independently. fileBalanceEnabled is true
                // when either one has rules.
                if (balanceUploadRules.isEmpty() && balanceFileRules.isEmpty()) {
                    NSIOServer.fileBalanceEnabled = false;
                    balanceServerUploadFile.clear();
                    balanceServerFile.clear();

                } else {
                    if (!balanceUploadRules.isEmpty()) {
                        balanceServerUploadFile.putAll(balanceUploadRules);
                        NSIOServer.fileBalanceEnabled = true;
                        hashSize = balanceServerUploadFile.size();
                        if (hashSize > balanceUploadRules.size()) {
                            try {
                                balanceServerUploadFile
                                        .entrySet()
                                        .retainAll(
                                                balanceUploadRules.entrySet());
                                Log.log("Collection balanceServerUploadFile retained: "
                                        + hashSize
                                        + ">"
                                        + balanceServerUploadFile.size());
                            } catch (Exception e) {

                            }
                        }
                    } else {
                        balanceServerUploadFile.clear();
                    }
                    if (!balanceFileRules.isEmpty()) {
                        balanceServerFile.putAll(balanceFileRules);
                        NSIOServer.fileBalanceEnabled = true;
                        hashSize = balanceServerFile.size();
                        if (hashSize > balanceFileRules.size()) {
                            try {
                                balanceServerFile.entrySet()
                                        .retainAll(balanceFileRules.entrySet());
                                Log.log("Collection balanceServerFile retained: "
                                        + hashSize + ">"
                                        + balanceServerFile.size());
                            } catch (Exception e) {

                            }
                        }
                    } else {
                        balanceServerFile.clear();
                    }
                }

            }

            if (NSIOServer.balancedDomainsOnly) {
                Log.log("Balanced domains only: " + balancedDomainCount);
            }

        }
    }

}
