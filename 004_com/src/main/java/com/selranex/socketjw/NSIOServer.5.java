package com.selranex.socketjw;

import com.Clock;
import com.IdnConverter;
import com.Log;
import com.Rsa;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.Security;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class NSIOServer implements ServerLifecycle {

    public static String removedTlsAlgorithms = "";
    public static volatile int activeCount = 0;
    public static String defaultCharset = "";
    public static Object syncObject = new Object();
    public static String cgiPath = "/cgi-bin/";
    public static byte[] cgiBinBytes = {99, 103, 105, 45, 98, 105, 110, 47};
    public static String prefix = "";
    public static byte[] cgiRootBytes = NSIOServer.cgiBinBytes;
    public static String multicertsFolder = "multicerts";
    public static BufferedImage defaultCursorImage;
    private static String workingDir = "";
    private static final Object serverListLock;
    private static final Object sslCheckLock;
    public static final Object printerLock;
    public static String fileSeparator;
    public static long startTime;
    public static String serverName;
    public static String serverAddress;
    public static long lastPollTime;
    public static long elapsedTime;
    public static long lastCheckTime;
    private static volatile boolean autoPortSelection;
    public static volatile boolean mutualHttpsAuth;
    public static volatile boolean fileAccessDisabled;
    public static volatile String fileTransfMode;
    public static volatile boolean httpOnlyDisabled;
    public static volatile boolean adminRightsRequested;
    public static volatile boolean printerUpdateEnabled;
    public static volatile boolean running;
    protected static volatile boolean ready;
    private static volatile boolean flashListenerEnabled;
    private static volatile boolean printerUpdateDisabled;
    protected static volatile int asymmetricKeyBits;
    protected static volatile Object[] asymmetricKeyPair;
    private static String defaultSecretB;
    private static String defaultSecretA;
    public static double javaVersion;
    public static boolean avoidServerVm;
    public static boolean isWindows64;
    private static String[] additionalBindAddresses;
    static String lockConfigPath;
    public static String bindAddress;
    public static int alternatePort;
    public static boolean portSuffixFlag;
    public static Object[] printLinkPair;
    private static Object[] fileLinkPair;
    public static String fallbackSubdir;
    public static String subfolderUrl;
    public static String parentFolderPath;
    public static String jobSeparator;
    public static String version;
    public static BufferedImage[] cursorImages;
    private static ExecutorService threadPool;
    private static String connectionString;
    private static int[] boundPorts;
    public static String primaryHost;
    public static int primaryPort;
    public static String defaultHost;
    public static int defaultPort;
    public static String httpHost;
    public static int httpPort;
    public static String httpPortText;
    public static int httpAltPort;
    public static String sslHost;
    public static int sslPort;
    public static int sslFallbackPort;
    public static boolean sslPortInverted;
    public static String rdgHost;
    public static int rdgPort;
    public static String proxyHost;
    public static int proxyPort;
    private static String flashHost;
    public static int flashPort;
    public static String rdpGatewayHost;
    public static int rdpGatewayPort;
    public static int httpListenPort;
    public static int sslListenPort;
    public static boolean autoPortFlag;
    public static Clock accessControl;
    public static ShutdownHook shutdownHookTask;

    /**
     * @param args      [0] optional "direct", all following indices are shifted by one when present
     *                  <br />[0] http port, optionally preceded by bind address: host:port
     *                  <br />[1] ssl port
     *                  <br />[2] secret A
     *                  <br />[3] secret B
     *                  <br />[4] primary host
     *                  <br />[5] primary port, optionally followed after : by alternate port
     *                  <br />[6] http host, optionally host:text
     *                  <br />[7] http port or port:alternate port
     *                  <br />[8] ssl host
     *                  <br />[9] ssl port, a trailing - sets the suffix flag, optionally followed after : by fallback port
     *                  <br />[10] HTML dir
     *                  <br />[11] flash host
     *                  <br />[12] flash port
     *                  <br />[13] proxy host
     *                  <br />[14] proxy port
     *                  <br />[15] RDP gateway host
     *                  <br />[16] RDP gateway port
     */
    public static void main(String[] args) {

        workingDir = normalizePath(System.getProperty("user.dir"));
        try {
            if(workingDir != null && workingDir.length() > 0 && !workingDir.equals(System.getProperty("user.dir"))) {
                System.setProperty("user.dir", workingDir);
            }
        } catch(Exception ignored) {
        }

        try {
            String javaVersionString = System.getProperty("java.version").toLowerCase();

            int itemp = 0;
            String stemp = "";

            for(int i = 0; i < javaVersionString.length(); i++) {
                if((javaVersionString.charAt(i) > '/') && (javaVersionString.charAt(i) < ':')) {
                    if(i > 0) {
                        javaVersionString = javaVersionString.substring(i);
                    }

                    break;
                }
            }

            for(int i = 0; i < javaVersionString.length(); i++) {
                if(((javaVersionString.charAt(i) > '/') && (javaVersionString.charAt(i) < ':')) || (javaVersionString.charAt(i) == '.')) {
                    stemp = stemp + javaVersionString.charAt(i);
                } else {
                    break;
                }
            }

            if((itemp = stemp.indexOf(".")) > 0) {
                String stemp2 = stemp.substring(0, itemp + 1);

                for(int i = itemp + 1; i < stemp.length(); i++) {
                    if((stemp.charAt(i) > '/') && (stemp.charAt(i) < ':')) {
                        stemp2 = stemp2 + stemp.charAt(i);
                    } else {
                        break;
                    }
                }

                if(stemp2.endsWith(".")) {
                    stemp2 = stemp2.substring(0, stemp2.length() - 1);
                }

                if(stemp2.length() > 0) {
                    stemp = stemp2;
                }
            }

            if(stemp.endsWith(".")) {
                stemp = stemp.substring(0, stemp.length() - 1);
            }

            if(stemp.length() <= 0) {
                stemp = "1.9";
            }

            if(stemp.indexOf(".") <= 0) {
                stemp = stemp + ".0";
            }

            javaVersion = Double.parseDouble(stemp);
        } catch(Exception ignored) {
        }

        try {
            String strarch = System.getProperty("os.arch");

            if(strarch != null && strarch.length() > 0 && strarch.indexOf("86") < 0) {
                avoidServerVm = true;
                isWindows64 = true;
            }

            if(!avoidServerVm) {
                String ProgramFilesPath = System.getenv("ProgramFiles");

                if(ProgramFilesPath == null || ProgramFilesPath.length() <= 0) {
                    ProgramFilesPath = "C:\\Program Files";
                }

                if(ProgramFilesPath != null && ProgramFilesPath.length() > 0) {
                    String ProgramFilesBrackets = " (x86)";

                    if(ProgramFilesPath.indexOf(ProgramFilesBrackets) >= 0) {
                        ProgramFilesBrackets = "";
                    }

                    if(System.getenv("ProgramFiles(x86)") != null || (new File(ProgramFilesPath + ProgramFilesBrackets)).exists()) {
                        isWindows64 = true;
                    }
                }
            }
        } catch(Exception ignored2) {
        }

        String[] errorMessage = new String[] { "" };

        try {
            if(startChildProcess(args, errorMessage)) {
                return;  // finished execution as parent
            }
        } catch(Exception ignored) {
        }

        /* init logging */
        Log.init();

        /* add shutdown handler */
        if(shutdownHookTask != null) {
            shutdownHookTask.hookThread = new Thread(shutdownHookTask, "Shutdown-hook");
            Runtime.getRuntime().addShutdownHook(shutdownHookTask.hookThread);
        }

        if(errorMessage[0].length() > 0) {
            Log.log("Error starting child process: \r\n" + errorMessage[0] + "\r\n\r\n");
        }

        java.lang.System.gc();
        java.lang.System.runFinalization();

        /* re-enable SSLv3 and some weaker algorithms by removing them from the disabled list */
        try {
            String avail = Security.getProperty("jdk.tls.disabledAlgorithms");

            if(avail.indexOf("SSLv3, ") >= 0) {
                avail = avail.replace("SSLv3, ", "");
                removedTlsAlgorithms = "SSLv3, ";
                activeCount = 1;
            } else if(avail.indexOf(", SSLv3") >= 0) {
                avail = avail.replace(", SSLv3", "");
                removedTlsAlgorithms = "SSLv3, ";
                activeCount = 1;
            }

            if(activeCount == 1) {
                if(avail.indexOf("EC keySize < 224, ") >= 0) {
                    avail = avail.replace("EC keySize < 224, ", "");
                    removedTlsAlgorithms += "EC keySize < 224, ";
                } else if(avail.indexOf(", EC keySize < 224") >= 0) {
                    avail = avail.replace(", EC keySize < 224", "");
                    removedTlsAlgorithms += "EC keySize < 224, ";
                }

                if(avail.indexOf("DH keySize < 1024, ") >= 0) {
                    avail = avail.replace("DH keySize < 1024, ", "");
                    removedTlsAlgorithms += "DH keySize < 1024, ";
                } else if(avail.indexOf(", DH keySize < 1024") >= 0) {
                    avail = avail.replace(", DH keySize < 1024", "");
                    removedTlsAlgorithms += "DH keySize < 1024, ";
                }

                if(avail.indexOf("3DES_EDE_CBC, ") >= 0) {
                    avail = avail.replace("3DES_EDE_CBC, ", "");
                    removedTlsAlgorithms += "3DES_EDE_CBC, ";
                } else if(avail.indexOf(", 3DES_EDE_CBC") >= 0) {
                    avail = avail.replace(", 3DES_EDE_CBC", "");
                    removedTlsAlgorithms += "3DES_EDE_CBC, ";
                }
            }

            if(activeCount == 1) {
                Security.setProperty("jdk.tls.disabledAlgorithms", avail);
            }
        } catch(Exception ignored) {
        }

        removeCryptoRestriction();

        version = generateId();
        Log.log("Version: v6.48 >>> " + version + " >>> Java: " + System.getProperty("java.version") + " (" + javaVersion + ")=" + (avoidServerVm ? "64bit" : "32bit") + " on " + (isWindows64 ? "Windows64 bit" : "Windows32 bit") + " (" + System.getProperty("os.name") + ")" + (NSIOServerHelper.instanceMode == 2 ? " - child instance" : ""));

        initSsl();

        try {
            long lngres, lngres2;
            lngres = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            lngres2 = Runtime.getRuntime().maxMemory() - lngres;
            Log.log("AllocatedMemory: " + (lngres / 1024L / 1024L) + " PresumableFreeMemory: " + (lngres2 / 1024L / 1024L));
        } catch(Exception ignored) {
        }

        defaultCharset = Charset.defaultCharset().name();
        Log.log("Default charset: " + defaultCharset);
        loadSettings(true);

        WebSocketUtil.initialize();

        accessControl = Clock.getInstance();

        if(!printerUpdateDisabled) {
            try {
                new Thread(new PrinterUpdateTask(), "worker@mail.example Printer update thread").start();
            } catch(Throwable error) {
                Log.log("Thread error: " + error.getMessage());
            }
        }

        initTempDir();

        try {
            String allowImageIOCache = System.getProperty("allowImageIOCache");

            if(allowImageIOCache == null || allowImageIOCache.length() <= 0 || !allowImageIOCache.equals("yes")) {
                ImageIO.setUseCache(false);
            }
        } catch(Exception ignored) {
        }

        try {
            defaultCursorImage = ImageIO.read(NSIOServer.class.getResourceAsStream("/keymaps/default.png"));
        } catch(Exception ignored) {
            defaultCursorImage = null;
            Log.log("Failed to load default cursor!");
        }

        String kmax = fileSeparator;
        String imax = "\\\"", jmax = "\\'";

        if(new File(getConfigDir() + "dirpath.bin").exists()) {
            String FileNameOnly = WebSocketUtil.readFile(getConfigDir() + "dirpath.bin");

            if(FileNameOnly.startsWith(WebSocketUtil.BOM_UTF8)) {
                FileNameOnly = WebSocketUtil.readFileUtf8(getConfigDir() + "dirpath.bin");

                while(FileNameOnly.startsWith(WebSocketUtil.BOM_UTF8)) {
                    FileNameOnly = FileNameOnly.substring(3);
                }

                while(FileNameOnly.length() > 0 && FileNameOnly.charAt(0) == '\ufeff') {
                    FileNameOnly = FileNameOnly.substring(1);
                }
            } else if(FileNameOnly.startsWith(WebSocketUtil.BOM_UTF16)) {
                FileNameOnly = WebSocketUtil.readFileUtf16(getConfigDir() + "dirpath.bin");

                while(FileNameOnly.startsWith(WebSocketUtil.BOM_UTF16)) {
                    FileNameOnly = FileNameOnly.substring(2);
                }
            } else {
                while(FileNameOnly.length() > 0 && (FileNameOnly.charAt(0) < ' ' || FileNameOnly.charAt(0) > '~')) {
                    FileNameOnly = FileNameOnly.substring(1);
                }
            }

            if(FileNameOnly.length() > 0) {
                new File(FileNameOnly);

                fallbackSubdir = normalizePath2(FileNameOnly);
                subfolderUrl = WebSocketUtil.replaceAll2(fallbackSubdir, "\\", "/");
                Log.log("Forced subfolder by file: " + fallbackSubdir);
            }
        }

        try {
            String subDirString = System.getProperty("dirpath");

            if(subDirString != null && subDirString.length() > 0) {
                new File(subDirString);

                fallbackSubdir = normalizePath2(subDirString);
                subfolderUrl = WebSocketUtil.replaceAll2(fallbackSubdir, "\\", "/");
                Log.log("Forced subfolder by -Ddirpath: " + fallbackSubdir);
            }
        } catch(Exception ignored2) {
        }

        workingDir = workingDir.replace("\\\\", "\\");
        workingDir = workingDir.replace("//", "/");

        while(workingDir.endsWith(kmax)) {
            workingDir = workingDir.substring(0, workingDir.length() - 1);
        }

        try {
            String tempDir = System.getProperty("java.io.tmpdir");

            if(tempDir != null && tempDir.length() > 0) {
                Log.log("TEMP folder: " + tempDir);
            }
        } catch(Exception ignored) {
        }

        try {
            String wished = System.getProperty("lockconfig");

            if(wished != null && wished.length() > 0) {
                lockConfigPath = wished;
            }
        } catch(Exception ignored) {
        }

        try {
            String wished = System.getProperty("cginame");

            if(wished != null && wished.length() > 0) {
                cgiPath = wished;
            }
        } catch(Exception ignored) {
        }

        try {
            String wished = System.getProperty("multicerts");

            if(wished != null && wished.length() > 0) {
                multicertsFolder = wished;
            }
        } catch(Exception ignored) {
        }

        if(!cgiPath.startsWith("/")) {
            cgiPath = "/" + cgiPath;
        }

        if(!cgiPath.endsWith("/")) {
            cgiPath = cgiPath + "/";
        }

        try {
            if(cgiPath.length() > 2) {
                cgiRootBytes = cgiBinBytes = cgiPath.substring(1).getBytes("Cp1252");
            }
        } catch(Exception ex) {
            if(cgiPath.length() > 2) {
                cgiRootBytes = cgiBinBytes = cgiPath.substring(1).getBytes();
            }
        }

        try {
            String wished = System.getProperty("wwwroot");

            if(wished != null && wished.length() > 0) {
                String ePath = getBaseDir();
                int friendly;
                String[] parts;

                if((friendly = Integer.parseInt(wished)) > 0 && (parts = WebSocketUtil.splitOnChar(ePath, kmax.charAt(0))).length - friendly > 1) {
                    int xmax2;
                    String prefP = "";

                    for(xmax2 = 0; xmax2 < parts.length - friendly; xmax2++) {
                        prefP += parts[xmax2] + kmax;
                    }

                    while(prefP.endsWith(kmax)) {
                        prefP = prefP.substring(0, prefP.length() - 1);
                    }

                    workingDir = prefP;
                    String subdirP = "";

                    for(; xmax2 < parts.length; xmax2++) {
                        subdirP += parts[xmax2] + kmax;
                        prefix += parts[xmax2] + "/";
                    }

                    while(subdirP.endsWith(kmax)) {
                        subdirP = subdirP.substring(0, subdirP.length() - 1);
                    }

                    fallbackSubdir = normalizePath2(subdirP + "/" + fallbackSubdir);
                    subfolderUrl = WebSocketUtil.replaceAll2(fallbackSubdir, "\\", "/");
                    parentFolderPath = normalizePath2(subdirP);
                    jobSeparator = parentFolderPath + kmax;

                    Log.log("Forced subfolder on path: " + fallbackSubdir);
                }
            }
        } catch(Exception ignored) {
        }

        if(prefix.length() > 0 && prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }

        prefix = prefix + cgiPath;

        if(!prefix.startsWith("/")) {
            prefix = "/" + prefix;
        }

        if(!prefix.equals(cgiPath)) {
            Log.log("CGI root 1: " + cgiPath + " and CGI root 2: " + prefix);

            try {
                if(prefix.length() > 2) {
                    cgiRootBytes = prefix.substring(1).getBytes("Cp1252");
                }
            } catch(Exception ex) {
                if(prefix.length() > 2) {
                    cgiRootBytes = prefix.substring(1).getBytes();
                }
            }
        } else {
            Log.log("CGI root: " + cgiPath);
        }

        refreshHeadersDir(getBaseDir() + kmax + fallbackSubdir + kmax + "html5" + kmax);
        refreshHeadersDir(getBaseDir() + kmax + fallbackSubdir + kmax + "java" + kmax + "img" + kmax);

        try {
            new Thread(new PrinterCheckTask(), "worker@mail.example Printer check thread").start();
        } catch(Throwable error) {
            Log.log("Thread error: " + error.getMessage());
        }

        String settingsFileName = getBaseDir() + kmax + fallbackSubdir + kmax + "html5" + kmax + "settings.js";
        String portFileName = getBaseDir() + kmax + fallbackSubdir + kmax + "java" + kmax + "img" + kmax + "port.bin";

        String content = WebSocketUtil.readFile(settingsFileName);
        boolean resave = false;
        String bomUtf8 = WebSocketUtil.BOM_UTF8;
        byte[] bomBytes = new byte[] { -17, -69, -65 };

        while(content.startsWith("\0")) {
            content = content.substring(1);
            resave = true;
        }

        boolean hasBom;

        if(content.startsWith(bomUtf8)) {
            content = WebSocketUtil.readFileUtf8(settingsFileName);

            while(content.startsWith(bomUtf8)) {
                content = content.substring(3);
            }

            while(content.length() > 0 && content.charAt(0) == '\ufeff') {
                content = content.substring(1);
            }

            hasBom = true;
        } else if(content.startsWith(WebSocketUtil.BOM_UTF16)) {
            content = WebSocketUtil.readFileUtf16(settingsFileName);

            while(content.startsWith(WebSocketUtil.BOM_UTF16)) {
                content = content.substring(2);
            }

            hasBom = true;
        } else {
            hasBom = false;
        }

        // a file without byte order mark is always written again, with one
        if(!hasBom) {
            resave = true;
        }

        while(content.startsWith("\0")) {
            content = content.substring(1);
            resave = true;
        }

        // drop garbage in front of the first "W." assignment
        int lineEnd, eqPos, wPos;
        String firstLine;

        if((lineEnd = content.indexOf("\r\n")) >= 0 && !(firstLine = content.substring(0, lineEnd)).startsWith("W.")
                && (eqPos = firstLine.indexOf("=")) >= 0 && (wPos = firstLine.substring(0, eqPos).lastIndexOf("W.")) >= 0) {
            content = content.substring(wPos);
            resave = true;
        }

        String[] defaultArray = new String[] {
                "W.user = \"\";",
                "W.pass = \"\";",
                "W.server = \"\";",
                "W.port = \"3389\"; //correct for localhost, please no 80/443 by localhost!!!\r\n",
                "W.portvnc = \"5900\"; //performs well with DFMirage and TightVNC Server\r\n                  //example to prefer vnc connection, in server field instead home.server.com add # at begin -> #home.server.com\r\n",
                "W.domain = \"\"; //domain, if present",
                "W.lang = \"as_browser\"; //initial values \"as_browser\" or \"as_gateway\" or own like \"de_de\", \"en_us\", \"fr_fr\"\r\n",
                "W.fallbacklangtable = \"en_us\"; //fallback lang table if char not found in main language table\r\n",
                "W.autolocalhost = true; //or false to disable it, if webserver is same as in  browser address, assume it is localhost, disable if experiencing issues on 127.0.0.1\r\n",
                "W.clipboard = \"yes\"; //or \"no\"",
                "W.clipansiconvert = \"\"; //conversation table for ansi clip text, no value means default, auto means default system or windows-1252\r\n",
                "W.clippasteimage = true; //or false to disable it, paste images into clipboard if supported\r\n",
                "W.clippasteimagewhiletext = true; //or false to avoid pasting image while text in clipboard available at same time.\r\n",
                "W.showClipMenu = \"yes\"; //yes or \"no\"",
                "W.filetransfer = \"yes\"; //yes or \"no\"",
                "W.filelisting = \"all\"; //no, all, pc, mobile, ios\r\n",
                "W.filehtmluploadbutton = \"all\"; //no, all, pc, mobile, ios - is also fast access upload button for quick file upload to rdp session\r\n",
                "W.filerdpuploadbutton = \"all\"; //no, all, pc, mobile, ios - is also rdp session side upload to user's browser\r\n",
                "W.disabledraganddrop = \"no\"; //by yes the files can not be uploaded by drag and drop anymore\r\n",
                "W.disableopenonclient = \"no\"; //by yes disable open on client via //tsclient/WebFile/openonclient/\r\n",
                "W.disablechanneleval = \"no\"; //by yes disable JavaScript code execution sent from rdp session via WebIme channel!\r\n",
                "W.fake_file_extension = false; //if set to true and file dialog forced, this will add fake file extension on downloadable files\r\n",
                "W.dropboxonnewfile = 2; //when you create new file inside rdp session,\r\n                      //1 the drop box opens automatically/refresh dropbox\r\n                      //2 try to download file/refresh dropbox\r\n                      //0 disabled\r\n",
                "W.filedropfinalclose = \"no\"; //by yes close file manager on finished upload!\r\n",
                "W.fileAddGetStamp = \"yes\"; //by yes add time stamp to downloadable file to avoid browser caching.\r\n",
                "W.f5_for_refresh = true; //send F5 after file upload to refresh programs listening to F5 button\r\n",
                "W.fileviaframe = true; //to avoid popups on Websockets files will be downloaded via iframe, except //tsclient/WebFile/openonclient/\r\n\r\n",
                "W.openonclipblur = false; //when set to true and clipboard data arrived, the changing focus of window will popup the window to access clipboard\r\n",
                "W.rdpfilesdelete = \"yes\"; //or \"no\" delete user files stored on the gateway after exiting rdp session\r\n                        //shared folder is not involved! files stored there remain until removed by someone\r\n",
                "W.attachloginonfolder = \"yes\"; //to access files remotely the login name can be attached to unique folder for administrators purpose\r\n                             //set to no if you experience problems with logins containing non latin characters\r\n",
                "W.sharedfolder = \"no\"; //or yes.. include sharedfolder to be accessible by every user\r\n",
                "W.xhrreverse = false; //use xhr instead websockets, if recognized the usage of reverse proxies in environment, it may help 50/50,\r\n                   //old reverse proxies do not allow persistent connections for each request, neither websocket are supported by them\r\n                   //this option does not ensure the auto recognizing of the reverse proxy usage by browser\r\n                   //if reverse proxy does not support Websockets, try to set below> disable_web_socket = true\r\n",
                "W.xhrmaxsize = 40000; //max size of xhr packet\r\n",
                "W.disablewebsocket = false; //IMPORTANT, disabling Websockets is very dangerous due instability of used XHR-polling instead\r\n                          //especially on long distances, use it at your own risk!\r\n                          //Do not touch, if Websocket connection can be established! Xhr-polling helps sometimes by reverse proxies\r\n",
                "W.forcesslforxhr = false; //force ssl by xhr-polling for better stability on long ping distances\r\n                       //the HTML5 RDP client supports on same port https and http\r\n                       //so if user calls http page, it reloads the page to https alternative on same port\r\n                       //as example, before http://server.com/software/html5.html (port 80 by default)\r\n                       //after https://server.com:80/software/html5.html\r\n                       //websockets are not handled like xhr, so wished layer is used by default main portal protocol\r\n",
                "W.forcealways_ssl = false; //if set to true, the page will always forward to https address enforcing secured connection (on same port)\r\n",
                "W.startfolder = \"software\"; //this variable will be changed automatically for subpath processing\r\n",
                "W.showinputbutton = true; //for fast input access of mobile keyboard show input field when user enters an\r\n                         //editable area. Very useful, if user wants to reposition the cursor fast\r\n",
                "W.InputButtonPosNew = { \"width\": 48, \"height\": 33, \"top\": 27, \"left\": -5, \"topOnIcon\": -1, \"leftOnIcon\": -1, \"topMenuOld\": 28, \"leftMenuOld\": -40, \"border\": \"1px solid #808080\", \"borderState\": { blur: \"10px\", focus: \"5px\" }, \"innerImage\": true, \"innerImgOpacity\": \"60\", \"innerImgZoom\": true }; //Input button specific values\r\n",
                "W.show_button_prefer_soft = true; //When software keyboard activated, prefer it in place of native keyboard\r\n",
                "W.fastButtonSoftNative = true; //When software keyboard activated and visible, fast input button calls native keyboard\r\n",
                "W.autoKeyboardPopup = false;   //When true, click in editable field calls software keyboard (by native keyboard only on second click). When = 2 keyboard will be always called when cursor already editable!",
                "W.setCookiesViaIframe = \"jwts\"; //subfolder name for cookies that are stored for separate subfolder and are not available directly to other participants on domain, or false to disable\r\n",
                "W.rdpCookieSet = \"\"; //rdp cookie to be passed for html5-to-rdp connection. Should usually begin with /~~ for passing balanced subserver.\r\n",
                "W.showmainmenu = \"all\";      //possible all, no, mobile > when set to mobile, the menu is displayed only on mobile devices\r\n",
                "W.newstylemenu = true;       //new style menu (works on Native Android browser partially only -> newstyleforceonbadbrowsers)\r\n",
                "W.newstyleforceonbadbrowsers = false; //not recommended, when set to true, the Android 2.* mobile will reuse it too\r\n                                    //but the menu will not be displayed when zoomed, therefore false to stay by old design for these browsers\r\n",
                "W.nowarnings = false; //when set to true, you will get no warnings at all, or set to false to inform about\r\n",
                "W.followcursor = true; //when set to true, the round menu will follow cursor on mobile browsers\r\n",
                "W.imgsizemobile = 9; //=1/9 of screen size (size of mouse menu)",
                "W.imgsizepc = 17;    //=1/17 of screen size",
                "W.imgswitchpos = 75; //initial position of mouse icon on 75% of left side, where supported\r\n",
                "W.actionnewposition = 50; //50% position of action button on screen for new design\r\n",
                "W.imgswitchposnewdesign = 90; //initial position of mouse notify icon(moving, clicking etc) by new design for compatibility purpose\r\n",
                "W.ctraltdel = \"mobile\";      //possible all, no, mobile -> handles if the menu entry should initiate the action, or mobile_button, all_button -> extra button in top menu\r\n",
                "W.imgswitchpospersistent = true; //when set to true, after moving the mouse icon the position will be saved persistently\r\n                               //on new style menu the action button position will be saved\r\n",
                "W.imgtomenuratio = 0.8;   //the size of menu images in correlation to mouse image on mobile devices",
                "W.imgtomenuratiopc = 1.1; //the size of menu images in correlation to mouse image on pc devices",
                "W.imgtomenurationewdesign = 1.2;   //the size of round icon in correlation to \"imgtomenuratio\" for new design\r\n",
                "W.onkeybnewdesignhide = true; //to avoid static toolbar bug in iOS Safari when entering keyboard mode on new design the toolbar gets auto hidden\r\n",
                "W.imgmenuopacity = \"100\"; //round mouse icon opacity default 100%\r\n",
                "W.moveIconWithScreen = false; //move round mouse and cursor with screen when panning.\r\n",
                "W.imgmenuresize = false; //when set to true, the round menu-icon will adjust its size to device view\r\n                       //when set to false, the menu-icon will resize with the rest page\r\n",
                "W.imgcurtomenutop = 2.8; //cursor round mouse image position from top",
                "W.imgcurtomenuleft = 2.8; //cursor round mouse image position from left\r\n",
                "W.menucenterdouble = false; //when set to true, short touch inside mouse menu produces double click\r\n                          //when set to false, just mouse down/up, also usual click\r\n",
                "W.showprintbutton = \"all\"; //mobile, all, no",
                "W.lefttopasmiddlepoint = false; //the left top corner of mouse pad should act as screen or as pad middle point",
                "W.showmousescroll = \"yes\"; //yes or no, refers only to mobile version old style, by default off on pc (mouse scroll icon in menu)",
                "W.showmouseoncebegin = \"new\"; //show mouse icon on session entering only once: \"both\", \"old\", \"new\", \"none\" (mobile browsers only)",
                "W.addspacebymousepad = true; //the body view gets extra size added.\r\n",
                "W.addSpaceDimensions = { \"width\": 102, \"height\": 102, \"widthKeyb\": 105, \"heightKeyb\": 145 }; //extra space for scrolling and extra bigger size when keyboard displayed",
                "W.cmdline = \"\"; //initial parameter\r\n",
                "W.clickoutofcursor = true; //or false, when set to true the touching out of cursor area will move mouse + produce mouse down mouse up action on end\r\n                         //when set to false the touching out of cursor will just move the cursor to wished position\r\n                         //touching on cursor area will always produce mouse down mouse up action. Fast double touches are not involved\r\n",
                "W.extrakeypadhandling = 2; //0 disable, 1 keypad without conversion, 2 keypad without conversion + auto numlock activation\r\n",
                "W.handlecapslock = false; //if true, the capslock activated out of focus may be so recognized\r\n",
                "W.prefer_caps_num_new = true; //new way of handling for pressed capslock/numlock states, should be not touched. \r\n         //capslock and numlock will be auto recognized on any pressed key.\r\n",
                "W.prefer_old_keyb_sync = false; //should not be used, if no issues, usually used new way to sync capslock/numlock on server side instead keyboard events\r\n",
                "W.logintoconsole = false; //win2003 etc.",
                "W.sendidlemovements = false; //send idle movements to avoid disconnection\r\n",
                "W.theming_level = 3;    //0 = disable all, 3 = default, 4 = menu animations(costs drastic increased traffic consumption, avoid it!)\r\n",
                "W.default_color = 16; //15, 16, 24, 32\r\n                      //maximal depth default for mobile devices is 16bit, 24 or 32 bit may exceed mobile device memory\r\n                      //to enforce 24 or 32 on mobile devices, set 32:32 or 24:24, first value for PC, second for mobile browsers\r\n",
                "W.forceoldprintstyle = \"all\"; //no, all, pc, mobile, ios\r\n",
                "W.forceprinttext = \"<p><strong><font color=" + imax + "#68838B" + imax + "><center>&nbsp;Action&nbsp;complete&nbsp;-&nbsp;click&nbsp;to&nbsp;view&nbsp;PDF&nbsp;<\\/center><\\/p>\";",
                "W.downfiletext = \"<p><strong><font color=" + imax + "#68838B" + imax + "><center>&nbsp;Action&nbsp;complete&nbsp;-&nbsp;click&nbsp;to&nbsp;download&nbsp;file&nbsp;<\\/center><\\/p>\";\r\n",
                "W.forceoldfilestyle = \"no\"; //no, all, pc, mobile, ios\r\n",
                "W.forcefiletext = \"<p><strong><font color=" + imax + "#68838B" + imax + ">POPUP&nbsp;BLOCKED!&nbsp;CLICK&nbsp;PLEASE!<\\/font><\\/strong><\\/p>\";\r\n",
                "W.flipprintprot = false; //flip protocol for printing, avoid some browser connection limits",
                "W.flipfileprot = false; //flip protocol for file download, avoid some browser connection limits\r\n",
                "W.playsound = true; //true or false to play sound",
                "W.MacHandleRightAlt = true; //when Mac used, extra handle right alt for correct char displaying @#\r\n",
                "W.fontsmoothing = true;     //true to enable font smoothing.",
                "W.mainscreenlayercache = \"no\"; //in rare case could accelerate frequently getImageData requests",
                "W.fastpathdisabled = \"no\"; //by yes disable fastpath keyboard/mouse input.",
                "W.glyphcachedisabled = \"mobile\"; //disable glyph cache to accelerate drawing",
                "W.offscreendisabled = \"yes\"; //disable offscreen cache to accelerate drawing",
                "W.offscreensimulated = \"no\"; //when offscreen enabled, use simulated offscreen instead browser canvas",
                "W.polylinedisabled = \"yes\"; //always yes, if AutoCAD makes troubles, RDP bug on Win7/2008 even with mstsc.exe",
                "W.multirectangledisabled = \"no\"; //by yes, disable multirectangle",
                "W.waitingcachelistdisabled = \"no\"; //by yes, disable waiting cache list",
                "W.fastindexdisabled = \"no\"; //by yes, disable fastindex order",
                "W.fastglyphdisabled = \"no\"; //by yes, disable fastglyph order",
                "W.fontcachev2disabled = \"no\"; //by yes, disable fontcache version 2",
                "W.multifragmentdisabled = \"no\"; //by yes, disable fastpath multifragment order",
                "W.brushcachedisabled = \"no\"; //by yes, disable brush cache order",
                "W.mem3bltdisabled = \"yes\"; //by yes, disable mem3blt order, support not yet full",
                "W.heartbeatdisabled = \"no\"; //by yes, disable heart beat pdu order\r\n",
                "W.CompatibleCanvasSimulation = true; //by no Canvas support and/or non installed Flash use Canvas-Div simulation, IE5-IE8, and others.",
                "W.playSoundFlashFallback = true; //If no one Web audio api supported, use Flash fallback, IE10-11!",
                "W.fillBufferMax = 3; //number of prebufferred audio packets before playing\r\n",
                "W.informOnBadConnection = true;  //inform about bad connection after 10 seconds of no data, connection timeout must be set\r\n",
                "W.reconnectonresize = false; //when true, the resizing will cause reconnect enforcing new session size\r\n                             //when dynamic resize supported and allowed, reconnection will be disabled\r\n",
                "W.allowdynamicresize = \"all\"; //when set to all and supported by server (win8, win2012 and higher) the resizing will set new session size.",
                "W.full_screen = 0; //when 0, usual mode, 1 = full screen with fixed task bar, 2 = full screen size, by no full screen support it gets disabled, PC only.\r\n",
                "W.showfullscreenbutton = \"yes\";  //show fullscreen button in top menu if supported.",
                "W.allowOnclickFullScreen = true; //by enabled full screen support any physical mouse click will switch to full screen mode, PC only.",
                "W.macSafariFullDisable = true; //when true, full screen will be disabled for Mac Safari browser due Safari browser security bug.",
                "W.macSafariPrintOnload = true; //when true, call print() on printed documents displayed in iframe for Mac Safari bug handling.",
                "W.smartfit = true; //only for PCs in RDP mode, false or 0 disables it, when set to true or 1, the html5 client will try to fit the session into screen and it will be squeezed into available area and will be resized by changing the browsers dimensions\r\n                   //by value set to 2 additionally the window will stretch to fit area. Smart fit will be disabled when dynamic resize supported and allowed\r\n",
                "W.mobilescroll = 0; //scrolling direction on mobile devices, 0 = default, 1 = opposite direction",
                "W.callparentclose = false; //if page runs under iframe, call parents close on page closing\r\n",
                "W.preferunicode = true; //by unrecognized char code map or chinese, japanese, korean etc. prefer direct unicode input.\r\n",
                "W.disableTableConversion = false; //by true no unicode to scancode conversion used, but passed directly as unicode.\r\n                          //By setting to true this way will prefer chars passed from browser as is in users local language, some ANSI only inputs will stop to work like AWT Java. And Chinese/Korean/Japanese not possible too due IME conversion from latin chars.\r\n",
                "W.preferscancode = false; //Windows Chrome(or Chromium based like Opera etc.) and Windows FireFox only, on other browsers direct scancode mode will be disabled\r\n                          //By setting to true this way will prefer language set inside rdp session and ignores users local input. Table conversion get's disabled automatically by true. If supported by browser this way gives best possible result, since fully scancode compatible with any kind of applications.\r\n",
                "W.newmenuopacity = \"60\"; //by default 60% opacity\r\n",
                "W.server_follow = false; //when true, the page will reload to real server if differs allowing so direct connection\r\n",
                "W.webport = \"\"; //when set, port will be preferred to follow instead recognized from main server\r\n",
                "W.gooutofiframe = true; //if true, the client will reload to top layer\r\n",
                "W.showZoomIframeButtons = { \"out\": \"no\", \"in\": \"no\", \"out_func\": \"WINDOW.parent.postMessage('html5-zoom-out', '*');\", \"in_func\": \"WINDOW.parent.postMessage('html5-zoom-in', '*');\" };  //the buttons will be displayed only under iframe, parent iframe has to implement message event listener for \"html5-zoom-in\" and \"html5-zoom-out\" and process those by own implementation.\r\n",
                "W.reroutePrinterLinks = { \"enabled\": \"no\", \"func\": \"if(WINDOW.parent) { WINDOW.parent.postMessage(caller + ':' + type + ':' + link, '*'); return false; }\" };  //return true; if wished to continue default processing else printer links will not cause any future handling except messaging to parent.\r\n",
                "W.splashonclickremove = true; //if true, the splash screen can be fast removed by onclick event\r\n",
                "W.viewportwidth = \"1024\"; //initial width of session on mobile devices, height gets computed by browser. REAL MOBILE DEVICES ONLY\r\n",
                "W.viewportminwidth = \"200\"; //when computed width is lesser than this value, the width will be set to wished minimum with scrollable overflowing area. REAL MOBILE DEVICES ONLY",
                "W.viewportminheight = \"200\"; //when computed height is lesser than this value, the height will be set to wished minimum with scrollable overflowing area. REAL MOBILE DEVICES ONLY\r\n",
                "W.viewportfixscale = true; //true = auto, false = disabled, or 0.1 for fixed values.\r\n",
                "W.viewportscaleadd = 0; //negative or positive value will change scale factor.\r\n",
                "W.dynminwidth = \"0\"; //when computed width is lesser than this value, the width will be set to wished minimum. PC DEVICES WITH DYNAMIC CHANNEL ONLY",
                "W.dynminheight = \"0\"; //when computed height is lesser than this value, the height will be set to wished minimum. PC DEVICES WITH DYNAMIC CHANNEL ONLY\r\n",
                "W.connectiontimeout = \"40\"; //between 20-160 seconds in 10 seconds step, or 0 to disable timeout.",
                "W.connectionmessage = true; //if true, the message countdown for any new connection will be displayed\r\n",
                "W.disconnectmessage = true; //if true, the message on disconnect will be displayed\r\n",
                "W.send_logoff = true; //if true, by event of browser closing (if notificated by browser), the session disconnects and logoff command gets sent to session\r\n",
                "W.printenabled = true; //if false, the printing gets disabled\r\n",
                "W.UniversalPrinterServerDomain = false; //in rar cases can be set to true or to fixed \"string\", when printer server is different than localhost or 127.0.0.1\r\n",
                "W.UniversalPrinterOwnPortLink = false; //in rar cases can be set to wished number, if printer link refers to unexpected port\r\n",
                "W.disableprintpolling = false; //if true, this will stop to poll for new prints, requires support of print events via webime-rdp channel\r\n",
                "W.topButtonWidth = \"100%\"; //top menu icons size\r\n",
                "W.fix_iOS_screenwidthbug = true; //on iOS9 for some older iPads Apple introduced screen overflowing bug with viewport, true activates workaround\r\n",
                "W.ienewcursor = true; //if true, the IE data url cursors activated, PC IE10+ only\r\n",
                "W.ienewcursorForAll = true; //if true, data url cursors for all browsers activated, fixes bug with hotpoint on Chrome\r\n",
                "W.base64onbinary = false; //if true, the binary transfer will use base64 encoding\r\n",
                "W.emulate_tab = \"mobile\"; //on iOS devices the switching button for editable fields will emulate Tab button, other systems do not have such extra buttons\r\n",
                "W.write_via_temp_file = false; //if true, the file written to rdp drive will be written firstly to temporary file before moving to final file\r\n",
                "W.target_filecopy_behavior = 0; //if 0 increase file number enumeration, if 1 delete/overwrite old file when possible, if 2 prompt for handling. Affects only final target file copy behavior since unaffected in //tsclient/WebFile\r\n",
                "W.frame_numbers = \"80:120\"; //frame tiles number low and upper limit\r\n",
                "W.showrightclick = false; //mobile only, if true, the right click button in new menu visible\r\n",
                "W.showmousedrag = false; //mobile only, the mouse drag button in new menu visible\r\n",
                "W.softLanguageBar = { \"device\": \"all\", \"font_size_sel\": \"100%\", \"font_color_sel\": \"white\", \"font_color_unsel\": \"black\", \"height\": \"45%\", \"width\": \"70px\", \"left\": \"91%\", \"top\": \"25%\" }; //show language bar in menu\r\n",
                "W.softMobileKeyboard = \"mobile\"; //use software emulated keyboard\r\n",
                "W.softMKStyle = { \"opacity-percent\": \"50\", \"background-color\": \"white\", \"button-color\": \"#DCDCDC\", \"button-color-press\": \"gray\", \"displayOverMouseIcon\": false }; //transparency of software keyboard, background-color, button-color, display over mouse icon\r\n",
                "W.autoScrollSoftMK = { \"behavior\": 2, \"addcheck\": 32, \"addscroll\": 0 }; //by 1 screen will scroll to focus cursor against soft-keyboard, by 2 revert to previous position before scrolling, by 3 revert always to zero position, addcheck +/- added px value for position check, addscroll +/- for added px scroll value.\r\n",
                "W.bodyBGColor = { \"body\": \"#3A6EAF\", \"main\": \"#3A6EAF\" }; //example #3A6EAF, background color of html body element affecting added space color.\r\n",
                "W.newMenuHideOnSoftKeybShow = true; //When new menu used and soft keyboard called, unroll the menu after keyboard appeared\r\n",
                "W.newMenuHideOnClick = true; //When new menu used unroll the menu after clicking on buttons.\r\n",
                "W.newMenuCountDown = { \"pc\": 7, \"mobile\": 15 }; //When new menu used unroll the menu after xyz seconds.\r\n",
                "W.sendTimeZone = true; //Send browsers time offset - requests activated time zone redirection with gpedit.msc on server\r\n",
                "W.timeZoneOffsetShift = \"0:0\"; //offset shift if time mismatches for summer/winter, as example -60:-1 \r\n",
                "W.userTimeZoneNamesNew = false; //{ \"z-12\": [ \"\", \"\" ], \"z-11\": [ \"\", \"\" ], \"z-10\": [ \"\", \"\" ], \"z-9.30\": [ \"\", \"\" ], \"z-9\": [ \"\", \"\" ], \"z-8\": [ \"\", \"\" ], \"z-7\": [ \"\", \"\" ], \"z-6\": [ \"\", \"\" ], \"z-5\": [ \"\", \"\" ], \"z-4\": [ \"\", \"\" ], \"z-3.30\": [ \"\", \"\" ], \"z-3\": [ \"\", \"\" ], \"z-2\": [ \"\", \"\" ], \"z-1\": [ \"\", \"\" ], \"z_0\": [ \"\", \"\" ], \"z+1\": [ \"\", \"\" ], \"z+2\": [ \"\", \"\" ], \"z+3\": [ \"\", \"\" ], \"z+3.30\": [ \"\", \"\" ], \"z+4\": [ \"\", \"\" ], \"z+4.30\": [ \"\", \"\" ], \"z+5\": [ \"\", \"\" ], \"z+5.30\": [ \"\", \"\" ], \"z+5.45\": [ \"\", \"\" ], \"z+6\": [ \"\", \"\" ], \"z+6.30\": [ \"\", \"\" ], \"z+7\": [ \"\", \"\" ], \"z+8\": [ \"\", \"\" ], \"z+8.30\": [ \"\", \"\" ], \"z+8.45\": [ \"\", \"\" ], \"z+9\": [ \"\", \"\" ], \"z+9.30\": [ \"\", \"\" ], \"z+10\": [ \"\", \"\" ], \"z+10.30\": [ \"\", \"\" ], \"z+11\": [ \"\", \"\" ], \"z+12\": [ \"\", \"\" ], \"z+12.45\": [ \"\", \"\" ], \"z+13\": [ \"\", \"\" ], \"z+14\": [ \"\", \"\" ] }; \r\n                      //Standard and Daylight saving zone names, if empty the first matched zone will be extracted from registry else has advantage before registry. Example ***\"z+1\": [ \"Romance Standard Time\", \"Romance Daylight Time\" ], ***\r\n",
                "W.timeZonesRegistryNew = \"Dateline%UTC-11%Aleutian@Hawaiian%Marquesas%Alaskan@UTC-09%Pacific@UTC-08%Mountain@US Mountain%Central@Easter Island@Central America%Eastern@SA Pacific%Atlantic@Pacific SA@Venezuela%Newfoundland%Greenland@E. South America@Montevideo%UTC-02%Azores@Cape Verde%GMT@Greenwich%Romance@W. Central Africa%GTB@Kaliningrad%Russian%Iran%Caucasus%Afghanistan%West Asia%India%Nepal%Central Asia%Myanmar%Altai%China%North Korea%Aus Central W.%Korea%AUS Central@Cen. Australia@AUS Central%West Pacific@AUS Eastern@West Pacific%Lord Howe%Central Pacific%Russia Time Zone 11@New Zealand@Russia Time Zone 11%Chatham Islands%Tonga@Samoa@Tonga%Line Islands\";\r\n                      //Time auto zones recognition from registry HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Time Zones\\ \r\n                      //usable with Standard Time string or without **%Romance%** or **%Romance Standard Time%**, each string represents time zone order of 39 timezones, steps from -12 to 14 inclusive -9.5, -3.5, 3.5, 4.5, 5.5, 5.75, 6.5, 8.5, 8.75, 9.5, 10.5, 12.75\r\n",
                "W.show_fix_keyb_button = true; //When true, the button for pinning the soft keyboard displayed\r\n",
                "W.maxLoudness = 0.2; //Max loudness which will be auto adjusted\r\n",
                "W.upnDeleteDomain = true; //Delete domain if user has UPN style login\r\n",
                "W.printclickpopup = \"no\"; //no, all, pc, mobile, when enabled, popup with pdf opens always initiated by onclick event, this may help to force pdf file to open in view mode instead being downloaded, as example on Mobile Chrome\r\n",
                "W.nativerdp = \"all\"; //no, all, pc, mobile, when enabled, the native rdp protocol will be forced (Websockets only, xhr is too fragil for native RDP)\r\n",
                "W.nativerdp_compression_level = 4; //0=no compression, 9=max compression, higher values are not really better\r\n",
                "W.pageUnloadMessage = \"\"; //Dialog to return when page unloads\r\n           //1. Important notice, own dialogs are not supported in all browsers. \r\n           //2. HTML standard does not distinguish between page refresh and page close action, the dialog will popup on page refresh too\r\n",
                "W.touch3_keyboard_show = true; //Mobile only, when true, and editable cursor displayed, as example in editable field, any 3 fingers touching will call keyboard if 3 touch supported by device\r\n",
                "W.splashscreencontent = \"<br /><br /><br /><TABLE BGCOLOR=" + jmax + "#FFFFFF" + jmax + " BORDER=0 BORDERCOLOR=" + jmax + "#FFFFFF" + jmax +
                        " CELLPADDING=0 CELLSPACING=0 width=" + jmax + "100%" + jmax + "><TR><TD WIDTH=" + jmax + "100%" + jmax +
                        " HEIGHT=" + jmax + "100%" + jmax + " BGCOLOR=" + jmax + "#FFFFFF" + jmax + " ALIGN=" + jmax + "CENTER" + jmax +
                        " VALIGN=" + jmax + "MIDDLE" + jmax + "><br /><br /><h1 style=" + jmax + "font-family: Segue UI; color:#68838B;" + jmax +
                        "> Your online security is important to us.<br /> Please wait while we secure your connection ...</h1><br /><IMG SRC=" + jmax +
                        "html5/imgs/ring64.gif" + jmax + " BORDER=0><br /><br /></TD></TR></TABLE>\"; //splash screen message\r\n",
                "W.splashscreentime = 5000; //splash screen play time\r\n",
                "W.popupBlockedCallBack = function(link) { return false; }; //customer callback when popup blocked\r\n                         //example: function(link) { if(!window.CUSTOMER_CALLBACK) { return false; } return window.CUSTOMER_CALLBACK(link); }; //return true or positive value to disable internal blocker handling!\r\n",
                "W.customerScripts = { }; //example\r\n                         // { 0: \"../custom1.js\", 1: \"../custom2.js\" };  // \"../*\" is web root\r\n                         //Important notice: the third part JavaScripts and any issues/incompatibilities caused by its usage are not covered by support and any help on it will be discarded!",
                "W.customerPrintHandling = function(link) { return false; }; //customer callback for own print handling, return true or positive value to disable it. //example function like by popup blocker handling\r\n",
                "W.postponeOnload = false; //set time in milliseconds after onload event the page should continue loading\r\n                          //If necessary to inject own DIVs on body, add ID to allowed list in W.allowedIDs = \"divid1;divid2;etc;\";\r\n",
                "W.fileFramePosition = { \"w\": 2.5, \"h\": 2, \"opac\": \".4\" }; //File frame position divider, screen_width/divider and screen_height/divider, { 1, 1 } would mean almost full size\r\n  ",
                "W.goToLinkOnClose = \"\"; //if you wish to forward to specified link on close, as example \"../index.html\" \r\n",
                "W.FetchFromGlobal = [ 1, \"user\", \"pass\", \"domain\", \"cmdline\", \"server\", \"port\", \"lang\" ]; \r\n                   //fetch variables from global window object, extend array if need more variables \r\n                   //[0] == 1, fetch before window.name evaluation, [0] == 2, fetch after, [0] == 0 means disable fetching\r\n",
                "W.user_scalable = true; //mobile browsers only, by false adds to meta tag user-scalable=no, and if supported by browser that will disable pinch zoom.\r\n",
                "W.hyperv_server_resize = true; //allow hyperv session to send screen changes, by setting to false may workaround MS bug if any experienced by virtualized Linux etc.\r\n",
                "W.waitBeforeMouseDown = 0; //minimum time delay before pressing left mouse button after left mouse-up in milliseconds, example value 50.",
                "W.waitBeforeMouseUp = 0; //minimum time delay before releasing left mouse-down in milliseconds, example value 50.",
                "W.waitBeforeCharUp = 0; //minimum time delay before releasing char key in milliseconds, example value 5.",
                "W.MouseTimeoutDbl = 100; //minimum timeout to compute double clicks.\r\n",
                "W.scrollOverBounds = { \"moveScroll\": 0, \"thresholdMaxX\": 15, \"thresholdMaxY\": 15, \"thresholdMinX\": 5, \"thresholdMinY\": 5, \"clickJump\": 0 };     //auto screen scrolling by mouse icon screen area over edges moving, may cause unexpected behavior on different systems or browsers, use at your own risk!\r\n                      //moveScroll/clickJump when 1 then move/jump forward on right/bottom physical-display bounding, if 2 then additionally backward on left/top display bounding, if 3 then backward already on right/bottom edges of screen area with extracted mouse icon dimensions.\r\n",
                "W.singlelogon = false;  //use browser basic auth for single login, you may use string value instead true to pass wished realm.\r\n",
                "W.openinsideopener = false;  //highly not recommended to use, by true if page was loaded as popup the html5 client will close it self and it will try to open the link inside page it was originally called from, also inside portal page.\r\n",
                "W.androiddeskmoderec = true;  //recognize Chrome mobile in desktop mode to avoid loading as desktop browser.\r\n",
                "W.timeoutDownMove = 400;  //set to 0 if not wished, by default after 400 ms any movement will fire mouse down before, mobile only.\r\n",
                "W.maximizeshell = false; //maximize shell on logon if supported.\r\n",
                "W.fixedWidthHeight = function() { W.preferwidth = 0; W.preferheight = 0; }(); //edit if wished to use fixed width/height on PC only, fullscreen/reconnect-on-resize/dynamic-resize get automatically disabled.\r\n",
                "W.removeUrlSearchParams = true; //if used *html5.html?&user=xyz, try to refresh page with removed url parameters.\r\n",
                "W.remoteAppStart = [ \"\", \"\", \"\" ]; //remoteapp, shell_directory, cmd_line, not yet fully implemented, enable by */webserver/settings.bin > allow_remote_app=true\r\n",
                "W.clickQueueTracking = true; //precisely tracking of clicks on mobile devices to improve handling.\r\n",
                "W.shiftFuncShortcut = { \"F8\": true, \"F9\": true, \"F11\": true, \"F12\": true }; //Shift button combinations with F8=pc_to_server, F9=server_to_pc, F11=clipboard, F12=file_manager (F10 reserved by Windows).\r\n",
                "W.shortCutsMenu = [ { \"val\" : \"Ctrl,W,-W,-Ctrl\", \"desc\": \"Ctrl W\", \"shalt\": \"W\" }, { \"val\" : \"Ctrl,Shift,W,-W,-Shift,-Ctrl\", \"desc\": \"Ctrl Shift W\", \"shalt\": \"V\" }, { \"val\" : \"Ctrl,F4,-F4,-Ctrl\", \"desc\": \"Ctrl F4\", \"shalt\": \"F5\" }, { \"val\" : \"Alt,Shift,F4,-F4,-Shift,-Alt\", \"desc\": \"Alt Shift F4\", \"shalt\": \"F6\" }, { \"val\" : \"Ctrl,T,-T,-Ctrl\", \"desc\": \"Ctrl T\", \"shalt\": \"T\" }, { \"val\" : \"Ctrl,N,-N,-Ctrl\", \"desc\": \"Ctrl N\", \"shalt\": \"N\" }, { \"val\" : \"Ctrl,Alt,Delete\", \"desc\": \"Ctrl Alt Del\", \"shalt\": \"Delete\" }, { \"val\" : \"Ctrl,Tab,-Tab\", \"desc\": \"Ctrl-Half Tab\", \"shalt\": \"N\", \"ncl\": true }, { \"val\" : \"Alt,Tab,-Tab\", \"desc\": \"Alt-Half Tab\", \"shalt\": \"M\", \"ncl\": true } ]; //shalt=shift+alt+*, ncl=no_closing, desc=description, val=buttons_press_and_release\r\n                  //Set to false to disable! Shortcuts menu called by left_ctrl_down > left_windows_down > left_windows_up > left_ctrl_up.\r\n",
                "W.setDocuTitle = function() { try { document.title = \"HTML5\"; } catch(b) { } }(); \r\n"
        };

        // pass 0 repairs settings.js, pass 1 repairs language.js
        for(int pass = 0; pass < 2; pass++) {
            String[] lines = null;
            boolean changed = false;
            int replaceCount = 0;

            scan:
            while(true) {
                if(content.indexOf("\r\n\r\n\r\n") >= 0) {
                    while(content.indexOf("\r\n\r\n\r\n") >= 0) {
                        content = WebSocketUtil.replaceAll2(content, "\r\n\r\n\r\n", "\r\n\r\n");
                    }

                    WebSocketUtil.writeFile(settingsFileName, content, bomBytes, true);
                    changed = false;
                    replaceCount = 0;
                    continue;
                }

                try {
                    lines = WebSocketUtil.splitOnChar(WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(content, "\r", "\n"), "\n\n", "\n"), '\n');
                } catch(Exception ignored2) {
                }

                String[] oldEntries = null;
                String[] newEntries = null;

                if(lines != null) {
                    oldEntries = new String[lines.length << 1];
                    newEntries = new String[lines.length << 1];

                    for(int xmax3 = 0; xmax3 < lines.length; xmax3++) {
                        String original = lines[xmax3];
                        boolean isGlobalVariable100 = false;
                        int assignPos = lines[xmax3].indexOf("=");
                        int semiPos = lines[xmax3].indexOf(";");
                        int commentPos = lines[xmax3].indexOf("//");

                        if(assignPos >= 0 && semiPos >= 0 && assignPos < semiPos && (commentPos == -1 || commentPos > assignPos && commentPos > semiPos)) {
                            isGlobalVariable100 = true;

                            while(lines[xmax3].startsWith(" ")) {
                                lines[xmax3] = lines[xmax3].substring(1);
                            }
                        }

                        while(lines[xmax3].startsWith("var ")) {
                            lines[xmax3] = lines[xmax3].substring(4);
                        }

                        if(lines[xmax3].length() > 0) {
                            // assignments without "W." prefix get one
                            if(isGlobalVariable100 && !lines[xmax3].startsWith("W.")) {
                                String newEntry100 = WebSocketUtil.replaceAll2(original, lines[xmax3], "W." + lines[xmax3]);
                                changed = true;

                                boolean isPresent100 = false;
                                for(int i3 = 0; i3 < replaceCount; i3++) {
                                    if(oldEntries[i3].indexOf(original) >= 0) {
                                        isPresent100 = true;
                                        break;
                                    }
                                }

                                if(!isPresent100) {
                                    oldEntries[replaceCount] = original;
                                    newEntries[replaceCount] = newEntry100;
                                    replaceCount++;
                                }
                            }

                            String s100 = lines[xmax3];
                            int xmax2;

                            if((xmax2 = s100.indexOf("//")) >= 0) {
                                s100 = s100.substring(0, xmax2);
                            }

                            if(isGlobalVariable100) {
                                while(s100.endsWith(" ")) {
                                    s100 = s100.substring(0, s100.length() - 1);
                                }
                            }

                            // malformed assignments get removed
                            if(isGlobalVariable100 && (s100.indexOf(" =  ") >= 0 || s100.indexOf("  = ") >= 0 || s100.indexOf(" = ") == -1 || s100.startsWith("=") || s100.endsWith("="))) {
                                changed = true;

                                String oldEntry100 = original;

                                if(content.indexOf(oldEntry100 + "\r\n") >= 0) {
                                    oldEntry100 += "\r\n";
                                }

                                boolean isPresent100 = false;
                                for(int i5 = 0; i5 < replaceCount; i5++) {
                                    if(oldEntries[i5].indexOf(oldEntry100) >= 0) {
                                        isPresent100 = true;
                                        break;
                                    }
                                }

                                if(!isPresent100) {
                                    oldEntries[replaceCount] = oldEntry100;
                                    newEntries[replaceCount] = "";
                                    replaceCount++;
                                }
                            }
                        }

                        lines[xmax3] = original;
                        int flag;

                        if((lines[xmax3].startsWith("port") || lines[xmax3].startsWith("W.port")) && (flag = lines[xmax3].indexOf(";", 5)) >= 0) {
                            for(; flag > 4; flag--) {
                                if(lines[xmax3].charAt(flag) == '"') {
                                    flag = -2;
                                    break;
                                }
                            }

                            if(flag != -2) {
                                // port without quotes, remove it
                                while(content.indexOf(lines[xmax3] + "\r\n") >= 0) {
                                    content = WebSocketUtil.replaceAll2(content, lines[xmax3] + "\r\n", "");
                                }

                                while(content.indexOf(lines[xmax3]) >= 0) {
                                    content = WebSocketUtil.replaceAll2(content, lines[xmax3], "");
                                }

                                WebSocketUtil.writeFile(settingsFileName, content, bomBytes, true);
                                Log.log("Wrong port entry found without enclosed quotations");

                                changed = false;
                                replaceCount = 0;
                                continue scan;
                            }
                        }
                    }
                }

                if(changed) {
                    for(int i3 = 0; i3 < replaceCount; i3++) {
                        if(oldEntries[i3].length() > 0) {
                            content = WebSocketUtil.replaceAll2(content, oldEntries[i3], newEntries[i3]);
                        }
                    }

                    try {
                        lines = WebSocketUtil.splitOnChar(WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(content, "\r", "\n"), "\n\n", "\n"), '\n');
                    } catch(Exception ignored2) {
                    }

                    if(lines != null) {
                        String before = content;

                        for(int xmax3 = 0; xmax3 < lines.length; xmax3++) {
                            int as = lines[xmax3].indexOf("=");
                            int as2 = lines[xmax3].indexOf(";");
                            int commentPos = lines[xmax3].indexOf("//");
                            boolean b200 = false;

                            if(as >= 0 && as2 >= 0 && as < as2 && (commentPos == -1 || commentPos > as && commentPos > as2)) {
                                b200 = true;
                            }

                            if(b200 && lines[xmax3].length() > 1) {
                                String ts2 = lines[xmax3];

                                for(int ti = 0; ti < ts2.length(); ti++) {
                                    if(ts2.charAt(ti) != ' ') {
                                        ts2 = "";
                                        break;
                                    }
                                }

                                if(ts2.length() == 0) {
                                    content = WebSocketUtil.replaceNth(content, "\n" + lines[xmax3], "\n", 1);
                                }
                            }
                        }

                        while(content.indexOf("W.W.") >= 0) {
                            content = WebSocketUtil.replaceAll2(content, "W.W.", "W.");
                        }

                        content = WebSocketUtil.replaceAll2(content, "W.\r\n", "");
                        if(!before.equals(content)) {
                            Log.log("Settings second double entries found, fix it!");
                        }
                    }

                    WebSocketUtil.writeFile(settingsFileName, content, bomBytes, true);
                    changed = false;
                    replaceCount = 0;
                    continue;
                }

                if(lines == null) {
                    break;
                }

                String before = content;

                for(int xmax3 = 0; xmax3 < lines.length; xmax3++) {
                    int as = lines[xmax3].indexOf("=");
                    int as2 = lines[xmax3].indexOf(";");
                    int commentPos = lines[xmax3].indexOf("//");
                    boolean b200 = false;

                    if(as >= 0 && as2 >= 0 && as < as2 && (commentPos == -1 || commentPos > as && commentPos > as2)) {
                        b200 = true;
                    }

                    if(b200 && lines[xmax3].length() > 1) {
                        String ts2 = lines[xmax3];

                        for(int ti = 0; ti < ts2.length(); ti++) {
                            if(ts2.charAt(ti) != ' ') {
                                ts2 = "";
                                break;
                            }
                        }

                        if(ts2.length() == 0) {
                            content = WebSocketUtil.replaceNth(content, "\n" + lines[xmax3], "\n", 1);
                        }
                    }
                }

                while(content.indexOf("W.W.") >= 0) {
                    content = WebSocketUtil.replaceAll2(content, "W.W.", "W.");
                }

                content = WebSocketUtil.replaceAll2(content, "W.\r\n", "");

                if(before.equals(content)) {
                    break;
                }

                Log.log("Settings double entries found, fix it!");
                WebSocketUtil.writeFile(settingsFileName, content, bomBytes, true);
                changed = false;
                replaceCount = 0;
            }

            // code part of every line, without comments and surrounding blanks
            String normalized = "";

            if(lines != null) {
                for(int xmax3 = 0; xmax3 < lines.length; xmax3++) {
                    int ts;

                    if((ts = lines[xmax3].indexOf("//")) >= 0) {
                        lines[xmax3] = lines[xmax3].substring(0, ts);

                        while(lines[xmax3].startsWith("var ")) {
                            lines[xmax3] = lines[xmax3].substring(4);
                        }

                        while(lines[xmax3].startsWith(" ")) {
                            lines[xmax3] = lines[xmax3].substring(1);
                        }

                        while(lines[xmax3].endsWith(" ")) {
                            lines[xmax3] = lines[xmax3].substring(0, lines[xmax3].length() - 1);
                        }

                        if(lines[xmax3].length() > 0) {
                            normalized += lines[xmax3] + "\r\n";
                        }
                    } else {
                        while(lines[xmax3].startsWith("var ")) {
                            lines[xmax3] = lines[xmax3].substring(4);
                        }

                        while(lines[xmax3].startsWith(" ")) {
                            lines[xmax3] = lines[xmax3].substring(1);
                        }

                        while(lines[xmax3].endsWith(" ")) {
                            lines[xmax3] = lines[xmax3].substring(0, lines[xmax3].length() - 1);
                        }

                        if(lines[xmax3].length() > 0) {
                            normalized += lines[xmax3] + "\r\n";
                        }
                    }
                }
            }

            // append every default whose key is missing
            for(int xmax3 = 0; xmax3 < defaultArray.length; xmax3++) {
                String new_entry100 = defaultArray[xmax3].substring(0, defaultArray[xmax3].indexOf(" "));
                int jta;

                if((jta = normalized.indexOf(new_entry100 + " ")) < 0) {
                    resave = true;
                    content = content + "\r\n" + defaultArray[xmax3];
                } else {
                    String ktp;

                    if(jta > 0 && !(ktp = normalized.substring(jta - 1, jta)).equals("\r") && !ktp.equals("\n") && !ktp.equals(" ") && !ktp.equals(";")) {
                        resave = true;
                        content = content + "\r\n" + defaultArray[xmax3];
                    } else {
                        String rest;
                        int ktp2;

                        if((ktp2 = (rest = normalized.substring(jta)).indexOf("=")) >= 0) {
                            String keyName;

                            for(keyName = rest.substring(0, ktp2); keyName.endsWith(" "); keyName = keyName.substring(0, keyName.length() - 1)) {
                            }

                            if(!new_entry100.equals(keyName)) {
                                resave = true;
                                content = content + "\r\n" + defaultArray[xmax3];
                            }
                        }
                    }
                }
            }

            int folderPos;

            if(pass == 0 && (folderPos = content.indexOf(".startfolder")) >= 0) {
                folderPos++;
                String afterKey;
                int semiPos;

                if((semiPos = (afterKey = content.substring(folderPos + 12)).indexOf(";")) >= 0) {
                    String declaration = "";

                    try {
                        declaration = content.substring(folderPos - 1, semiPos + folderPos + 12);
                    } catch(Exception ex) {
                        Log.log(ex.getMessage());
                    }

                    String folder;

                    for(folder = afterKey.substring(0, semiPos); folder.startsWith(" "); folder = folder.substring(1)) {
                    }

                    while(folder.startsWith("=")) {
                        folder = folder.substring(1);
                    }

                    while(folder.startsWith(" ")) {
                        folder = folder.substring(1);
                    }

                    while(folder.endsWith(" ")) {
                        folder = folder.substring(0, folder.length() - 1);
                    }

                    while(folder.startsWith("\\\"")) {
                        folder = folder.substring(2);
                    }

                    while(folder.startsWith("\"")) {
                        folder = folder.substring(1);
                    }

                    while(folder.endsWith("\\\"")) {
                        folder = folder.substring(0, folder.length() - 2);
                    }

                    while(folder.endsWith("\"")) {
                        folder = folder.substring(0, folder.length() - 1);
                    }

                    if(folder.length() > 0 && !subfolderUrl.equals(folder)) {
                        content = WebSocketUtil.replaceAll2(content, declaration, WebSocketUtil.replaceAll2(declaration, folder, subfolderUrl));
                        resave = true;
                        Log.log("Auto changed html5/settings.js: " + folder + " >>> " + subfolderUrl);
                    }
                }
            }

            if(resave) {
                if(content.startsWith("\r\n")) {
                    content = content.substring(2);
                }

                if(!content.endsWith("\r\n")) {
                    content = content + "\r\n";
                }

                WebSocketUtil.writeFile(settingsFileName, content, bomBytes, true);
                resave = false;
            }

            if(pass <= 0) {
                settingsFileName = getBaseDir() + kmax + fallbackSubdir + kmax + "html5" + kmax + "language.js";

                content = WebSocketUtil.readFile(settingsFileName);

                while(content.startsWith("\0")) {
                    content = content.substring(1);
                    resave = true;
                }

                if(content.startsWith(bomUtf8)) {
                    content = WebSocketUtil.readFileUtf8(settingsFileName);

                    while(content.startsWith(bomUtf8)) {
                        content = content.substring(3);
                    }

                    while(content.length() > 0 && content.charAt(0) == '\ufeff') {
                        content = content.substring(1);
                    }

                    hasBom = true;
                } else if(content.startsWith(WebSocketUtil.BOM_UTF16)) {
                    content = WebSocketUtil.readFileUtf16(settingsFileName);

                    while(content.startsWith(WebSocketUtil.BOM_UTF16)) {
                        content = content.substring(2);
                    }

                    hasBom = true;
                } else {
                    hasBom = false;
                }

                if(!hasBom) {
                    resave = true;
                }

                while(content.startsWith("\0")) {
                    content = content.substring(1);
                    resave = true;
                }

                if((lineEnd = content.indexOf("\r\n")) >= 0 && !(firstLine = content.substring(0, lineEnd)).startsWith("W.")
                        && (eqPos = firstLine.indexOf("=")) >= 0 && (wPos = firstLine.substring(0, eqPos).lastIndexOf("W.")) >= 0) {
                    content = content.substring(wPos);
                    resave = true;
                }

                defaultArray = new String[] {
                        "W.langstring.y1 = \"<font color=\\\"#00C000\\\">HTML5 Internet Access</font>\";",
                        "W.langstring.y2 = \"<font color=\\\"#FF0000\\\">Warning - Compatibility mode!</font>\";",
                        "W.langstring.y3 = \"\\r\\nHTML page wrong version!\\r\\nPlease fix your installation and do not replace html5.html with older versions!\\r\\n\\r\\nReload it?\";",
                        "W.langstring.e1 = \"Establish connection\";",
                        "W.langstring.e2 = \"Check your connection! You have reached the maximal timeout\";",
                        "W.langstring.e3 = \"Establish connection\";",
                        "W.langstring.e4 = \"Network not available!\";",
                        "W.langstring.e5 = \"Target RDP server not accessible!\";",
                        "W.langstring.e6 = \"No server data available for sec.: \";",
                        "W.langstring.e7 = \"JavaScript parsing error in ****/software/html5/settings.js\\r\\nCheck browser's error console or contact your administrator!\\r\\n(alternatively delete settings.js and restart html5 via GUI to reset it)\";",
                        "W.langstring.e8 = \"User not allowed to access this server!\\r\\n<br />Add user to RDP or Admin group list!\\r\\n<br />\";",
                        "W.langstring.e9 = \"Eventually incompatible FIPS 140-1 encryption!\\r\\n<br />Change to High/Compatible/Low encryption!\\r\\n<br />Or switch to SSL/Negotiate level!\\r\\n<br />\";",
                        "W.langstring.p1 = \"Polling connection is used now! That may lead to connection interrupts and unpredictable client behaviour. Installing Flash and deleting cookies may upgrade this connection to Flashsocket! (Not all mobile systems support flashsockets) or choose another browser\";",
                        "W.langstring.p2 = \"Polling connection caused by self signed certificate with Safari browser! Install signed certificate or change https to http protocol or choose another browser!\";",
                        "W.langstring.f1 = \"Flashsocket is used, no native Websocket implementation, slower responsivity may be experienced! Choose another browser\";",
                        "W.langstring.c1 = \"Connection interrupted!\";",
                        "W.langstring.i1 = \"No logon info found!\";",
                        "W.langstring.cp = \"You seem to have cache problem! Refresh the page!\";",
                        "W.langstring.u1 = \"ClipBoard text is over 500kb\\r\\nUpload it per file!\\r\\nShift+F11\";",
                        "W.langstring.f2 = \"Function disabled!\";",
                        "W.langstring.ob1 = \"more..\";",
                        "W.langstring.toime = \"To IME\";",
                        "W.langstring.clear = \"Clear\";",
                        "W.langstring.toclip = \"To clip\";",
                        "W.langstring.close = \"Close\";",
                        "W.langstring.space = \"Space\";",
                        "W.langstring.k1 = \"Close this window!\";",
                        "W.langstring.kb1 = \"Waiting for clipboard data...\";",
                        "W.langstring.kb2 = \"Sending clip data to server...\";",
                        "W.langstring.err1 = \"Login problem!\";",
                        "W.langstring.err2 = \"Login problem, unexpected length!\";",
                        "W.langstring.err3 = \"Login file not present!\";",
                        "W.langstring.err4 = \"HTML5 Invalid credential!\";",
                        "W.langstring.err5 = \"Login problem by web credentials!\";",
                        "W.langstring.err6 = \"Login problem by user credentials!\";",
                        "W.langstring.err7 = \"Login problem by pass credentials!\";",
                        "W.langstring.err8 = \"Login problem by all credentials!\";",
                        "W.langstring.err9 = \"Login problem - windows login or pass empty!\";",
                        "W.langstring.err10 = \"Exception by credentials!\";",
                        "W.langstring.err11 = \"Invalid web password!\";",
                        "W.langstring.err12 = \"Logon Ticket expired!\";",
                        "W.langstring.rds1 = \"Server not in allowed list!\";",
                        "W.langstring.rds2 = \"Server outside of intranet!\";",
                        "W.langstring.err20 = \"Exception by dimensions!\";",
                        "W.langstring.err21 = \"RDP Client was not existing!\";",
                        "W.langstring.err22 = \"Java VM memory on server to low: \";",
                        "W.langstring.err23 = \"Hash was not recognized!\";",
                        "W.langstring.err24 = \"Single logon failed!\";",
                        "W.langstring.err25 = \"VNC disabled!\";",
                        "W.langstring.err26 = \"HyperV disabled!\";",
                        "W.langstring.err30 = \"Third part webserver IIS/Apache failure, check FAQ!\";",
                        "W.langstring.err31 = \"Wrong computer name!\";",
                        "W.langstring.err40 = \"Unexpected logon type!\";",
                        "W.langstring.nla1 = \"Wrong Network Level Authentication credentials! (1)\";",
                        "W.langstring.nla2 = \"Wrong Network Level Authentication credentials! (2)\";",
                        "W.langstring.nla3 = \"CredSSP required by server!\";",
                        "W.langstring.nla4 = \"Wrong Network Level Authentication credentials! (3)\";",
                        "W.langstring.nla5 = \"Failed to connect: \";",
                        "W.langstring.nla6 = \"Wrong Network Level Authentication credentials! (4)\";",
                        "W.langstring.ka1 = \"KeyBoard\";",
                        "W.langstring.ka2 = \"Left DoubleClick\";",
                        "W.langstring.ka3 = \"Right Click\";",
                        "W.langstring.ka4 = \"Move or Drag\";",
                        "W.langstring.ka5 = \"Print (Ctrl+P)\";",
                        "W.langstring.ka6 = \"From PC to Server\";",
                        "W.langstring.ka7 = \"ClipBoard\";",
                        "W.langstring.ka8 = \"From Server to PC\";",
                        "W.langstring.ka9 = \"FileManager\";",
                        "W.langstring.ka10 = \"Ctrl+Alt+Del\";",
                        "W.langstring.ka11 = \"FullScreen\";",
                        "W.langstring.zoom_out = \"Zoom-Out\";",
                        "W.langstring.zoom_in = \"Zoom-In\";",
                        "W.langstring.nl1 = \"Network Level Authentication\";",
                        "W.langstring.ml1 = \"Connected!<br>Open session now!\";",
                        "W.langstring.ownexl1 = \"Error: folder not available, not yet logged in?\";",
                        "W.langstring.ownexl2 = \"Auto refresh in 3 sec.\";",
                        "W.langstring.owngl1 = \"Click or drop files to upload\";",
                        "W.langstring.owngl2 = \"No file has been transferred yet.\";",
                        "W.langstring.owngl3 = \"Abort All\";",
                        "W.langstring.owngl4 = \"Abort\";",
                        "W.langstring.owngl5 = \"File Transfer\";",
                        "W.langstring.owngl6 = \"File transfer in progress!\";",
                        "W.langstring.owngl7 = \"Download marked files\";",
                        "W.langstring.ownglu1 = \"File Name\";",
                        "W.langstring.ownglu2 = \"Size\";",
                        "W.langstring.ownglu3 = \"Action\";",
                        "W.langstring.ownglu4 = \"Mark\";",
                        "W.langstring.owngu1 = \"Click here to select your file!\";",
                        "W.langstring.owngu2 = \"Uploading file, please wait..\";",
                        "W.langstring.owngu3 = \"Aborted\";",
                        "W.langstring.ownpu1 = \"UPLOADED\";",
                        "W.langstring.olang1 = [ \"Language\", \"Locale\", \"Value\", \"Languages\" ];",
                        "W.langstring.olang2 = { \"as_portal\":\"Portal\",\"as_browser\":\"Browser\",\"as_gateway\":\"Gateway\",\"en_us\":\"English (US)\",\"de_de\":\"German\",\"ru_ru\":\"Russian\",\"fr_fr\":\"French\",\"it_it\":\"Italian\",\"es_es\":\"Spanish\",\"de_ch\":\"German (Swiss)\",\"ja_ja\":\"Japanese\",\"ko_ko\":\"Korean\",\"kz_kz\":\"Kazakh\",\"bs_cy\":\"Bosnian (Cyrillic)\",\"bs_lt\":\"Bosnian (Latin)\",\"ar_ar\":\"Arabic\",\"be_be\":\"Belarusian\",\"bg_bg\":\"Bulgarian\",\"bn_bn\":\"Bengali\",\"ca_ca\":\"Catalan\",\"cs_cs\":\"Czech\",\"cy_gb\":\"Welsh\",\"da_da\":\"Danish\",\"dv_dv\":\"Divehi\",\"el_el\":\"Greek\",\"en_ca\":\"English (Canada)\",\"en_gb\":\"English (UK)\",\"en_ie\":\"English (Ireland)\",\"en_in\":\"Engl. international\",\"es_mx\":\"Spanish (Mexico)\",\"et_et\":\"Estonian\",\"eu_es\":\"Spanish traditional\",\"fa_fa\":\"Persian\",\"fi_fi\":\"Finnish\",\"fo_fo\":\"Faroese\",\"fr_ch\":\"French (Swiss)\",\"fr_ca\":\"French (Canada)\",\"fr_be\":\"French (Belgium)\",\"ge_ge\":\"Georgian\",\"gu_gu\":\"Gujarati\",\"he_he\":\"Hebrew\",\"hi_hi\":\"Hindi\",\"hr_hr\":\"Croatian\",\"hu_hu\":\"Hungarian\",\"hy_hy\":\"Armenian\",\"ig_ig\":\"Igbo\",\"is_is\":\"Icelandic\",\"it_ch\":\"Italian (Swiss)\",\"iu_lt\":\"Inuktitut Latin (Canada)\",\"ka_ka\":\"Georgian\",\"kk_kk\":\"Kazakh\",\"km_km\":\"Khmer\",\"kn_kn\":\"Kannada (India)\",\"ky_ky\":\"Kyrgyz\",\"lb_lb\":\"Luxembourgish\",\"lo_lo\":\"Lao\",\"lt_lt\":\"Lithuanian\",\"lv_lv\":\"Latvian\",\"mi_mi\":\"Maori\",\"mk_mk\":\"Macedonian\",\"ml_ml\":\"Malayalam\",\"mn_mn\":\"Mongolian\",\"mr_mr\":\"Marathi\",\"mt_mt\":\"Maltese\",\"nb_nb\":\"Norwegian\",\"ne_ne\":\"Nepali\",\"nl_nl\":\"Dutch\",\"or_or\":\"Oriya\",\"ps_ps\":\"Pashto\",\"pa_pa\":\"Punjabi\",\"pl_pl\":\"Polish\",\"pa_pa\":\"Punjabi\",\"pt_br\":\"Portuguese (Brazil)\",\"pt_pt\":\"Portuguese\",\"ro_ro\":\"Romanian\",\"sah_ru\":\"Yakut (Russia)\",\"se_no\":\"Sami (Norway)\",\"se_se\":\"Sami (Sweden)\",\"sk_sk\":\"Slovak\",\"sl_sl\":\"Slovenian\",\"sq_sq\":\"Albanian\",\"sr_la\":\"Serbian Latin\",\"sr_sr\":\"Serbian Cyrillic\",\"sv_sv\":\"Swedish\",\"sy_sy\":\"Syriac\",\"ta_ta\":\"Tamil\",\"te_te\":\"Telugu\",\"th_th\":\"Thai\",\"tr_tr\":\"Turkish\",\"tt_tt\":\"Tatar (Russia)\",\"ug_ug\":\"Uyghur\",\"uk_uk\":\"Ukrainian\",\"ur_ur\":\"Urdu\",\"uz_uz\":\"Uzbek\",\"vi_vi\":\"Vietnamese\",\"wo_wo\":\"Wolof\",\"yo_yo\":\"Yoruba\",\"zh_zh\":\"Chinese Simplified\",\"zh_hk\":\"Chinese Hong Kong\",\"zh_mo\":\"Chinese Macao\",\"zh_sg\":\"Chinese Singapore\",\"zh_tw\":\"Chinese Traditional Taiwan\",\"nl_be\":\"Dutch (Belgium)\",\"ar_dz\":\"Arabic (Algeria)\",\"sa_hi\":\"Sanskrit (Hindi)\",\"ha_ha\":\"Hausa\",\"ta_cy\":\"Tajik\",\"ns_ns\":\"Sesotho sa Leboa\",\"bo_bo\":\"Tibetan\",\"as_as\":\"Assamese\",\"az_lt\":\"Azeri (Latin)\",\"az_cy\":\"Azeri (Cyrillic)\" };"
                };
            }
        }

        refreshHeadersDir(getConfigDir() + "multicerts");

        initWebFolders(kmax, getBaseDir());

        cursorImages = new BufferedImage[2];
        threadPool = Executors.newCachedThreadPool();

        /* Process parameters and start ServerSocket */
        int arg = 0;
        int webPort = 80;

        if(args.length > 0 && args[0].equalsIgnoreCase("direct")) {
            arg++;
        }

        if(args.length > arg) {
            int s500;

            if((s500 = args[arg].indexOf(":")) >= 0) {
                String host = args[arg].substring(0, s500);

                if(bindAddress.length() > 0) {
                    bindAddress = host + "," + bindAddress;
                } else {
                    bindAddress = host;
                }

                args[arg] = args[arg].substring(s500 + 1);
            }

            webPort = Integer.parseInt(args[arg]);

            if(bindAddress.length() > 0) {
                if(bindAddress.indexOf(",") == -1) {
                    InetSocketAddress socketAddress;

                    try {
                        socketAddress = new InetSocketAddress(bindAddress, webPort);
                    } catch(Exception ignored) {
                        socketAddress = null;
                    }

                    if(socketAddress == null || socketAddress.isUnresolved()) {
                        bindAddress = "";
                    }
                } else {
                    String[] bind200 = bindAddress.split(",");

                    bindAddress = "";

                    for(int xmax4 = 0; xmax4 < bind200.length && xmax4 <= 0; xmax4++) {
                        InetSocketAddress socketAddress;

                        try {
                            socketAddress = new InetSocketAddress(bind200[xmax4], webPort);
                        } catch(Exception ignored) {
                            socketAddress = null;
                        }

                        if(socketAddress != null && !socketAddress.isUnresolved()) {
                            bindAddress = bind200[0];
                        } else {
                            bindAddress = "";
                        }
                    }

                    String stemp200 = "";
                    for(int tagA = 1; tagA < bind200.length; tagA++) {
                        InetSocketAddress socketAddress;

                        try {
                            socketAddress = new InetSocketAddress(bind200[tagA], webPort);
                        } catch(Exception ignored) {
                            socketAddress = null;
                        }

                        if(socketAddress != null && !socketAddress.isUnresolved()) {
                            if(bindAddress.length() == 0) {
                                bindAddress = bind200[tagA];
                            } else if(!bind200[tagA].equals(bindAddress)) {
                                if(stemp200.length() == 0) {
                                    stemp200 = "," + bind200[tagA] + ",";
                                } else if(stemp200.indexOf("," + bind200[tagA] + ",") == -1) {
                                    stemp200 = stemp200 + bind200[tagA] + ",";
                                }
                            }
                        }
                    }

                    if(stemp200.startsWith(",")) {
                        stemp200 = stemp200.substring(1);
                    }

                    if(stemp200.endsWith(",")) {
                        stemp200 = stemp200.substring(0, stemp200.length() - 1);
                    }

                    if(stemp200.length() > 0) {
                        additionalBindAddresses = stemp200.split(",");
                    }
                }
            }
        } else {
            bindAddress = "";
        }

        if(additionalBindAddresses == null) {
            additionalBindAddresses = new String[0];
        }

        httpListenPort = webPort;
        int ssl = 443;

        if(args.length > arg + 1) {
            int s500;

            if((s500 = args[arg + 1].indexOf(":")) >= 0) {
                args[arg + 1] = args[arg + 1].substring(s500 + 1);
            }

            ssl = Integer.parseInt(args[arg + 1]);
        }

        sslListenPort = ssl;

        String secretA = "secret";

        if(args.length > arg + 2) {
            secretA = args[arg + 2];
        }

        defaultSecretA = secretA;
        String secretB = "secret";

        if(args.length > arg + 3) {
            secretB = args[arg + 3];
        }

        defaultSecretB = secretB;

        if(args.length > arg + 4) {
            defaultHost = primaryHost = normalizeHost(args[arg + 4]);
        }

        if(args.length > arg + 5) {
            int s500;

            if((s500 = args[arg + 5].indexOf(":")) >= 0) {
                String stemp200 = args[arg + 5].substring(s500 + 1);
                args[arg + 5] = args[arg + 5].substring(0, s500);

                try {
                    alternatePort = Integer.parseInt(stemp200);
                } catch(Exception ignored) {
                }
            }

            defaultPort = primaryPort = Integer.parseInt(args[arg + 5]);

            if(primaryPort == alternatePort) {
                alternatePort = 0;
            }
        }

        if(primaryPort <= 0) {
            alternatePort = 0;

            String stemp200 = "";
            int configuredPort = -1;

            try {
                if(((stemp200 = System.getProperty("jwts_webserver")) == null) || (stemp200.indexOf("\\") >= 0) || (stemp200.indexOf("/") >= 0)) {
                    stemp200 = "";
                }

                int s500;
                if((stemp200.length() > 0) && ((s500 = stemp200.indexOf(":")) > 0)) {
                    try {
                        configuredPort = Integer.parseInt(stemp200.substring(s500 + 1));
                    } catch(Exception ignored) {
                        configuredPort = -1;
                    }

                    stemp200 = stemp200.substring(0, s500);
                }
            } catch(Exception ignored) {
            }

            primaryHost = (stemp200.length() > 0) ? stemp200 : "127.0.0.2";

            String loopback;
            if((stemp200.length() <= 0) && autoPortSelection && ((loopback = WebSocketUtil.randomLoopbackAddress()).startsWith("127."))) {
                primaryHost = loopback;
            }

            autoPortFlag = false;
            int flag = (configuredPort > 0) ? configuredPort : 15360;

            if(autoPortSelection) {
                flag = WebSocketUtil.randomPort();
            }

            // search downwards for a free port, second try on another loopback address
            for(int tagA = 0; tagA < 2; tagA++) {
                for(; flag > 0 && isPortInUse(primaryHost, flag); flag--) {
                }

                if(flag > 0) {
                    break;
                }

                flag = (configuredPort > 0) ? configuredPort : 15360;
                if((loopback = WebSocketUtil.randomLoopbackAddress()).startsWith("127.")) {
                    primaryHost = loopback;
                }
            }

            primaryPort = flag;
            defaultHost = primaryHost;
            defaultPort = primaryPort;

            String[] o = new String[] { getBaseDir(), primaryHost + ":" + primaryPort };
            ServerStarter a100 = new ServerStarter(o);

            a100.run();

            int waited = 0;
            while(!isPortInUse(primaryHost, primaryPort) && waited < 1000) {
                waited++;

                try {
                    synchronized (a100) {
                        a100.wait(5L);
                    }
                } catch(Exception ignored) {
                }
            }

            if(waited == 1000) {
                Log.log("Failed to wait for starting server at: " + primaryHost + ":" + primaryPort);
            }
        } else {
            String stemp200 = "";
            int configuredPort = -1;

            try {
                if(((stemp200 = System.getProperty("jwts_webserver")) == null) || (stemp200.indexOf("\\") >= 0) || (stemp200.indexOf("/") >= 0)) {
                    stemp200 = "";
                }

                int s500;
                if((stemp200.length() > 0) && ((s500 = stemp200.indexOf(":")) > 0)) {
                    try {
                        configuredPort = Integer.parseInt(stemp200.substring(s500 + 1));
                    } catch(Exception ignored) {
                        configuredPort = -1;
                    }

                    stemp200 = stemp200.substring(0, s500);
                }
            } catch(Exception ignored) {
            }

            defaultHost = (stemp200.length() > 0) ? stemp200 : "127.0.0.2";

            String loopback;
            if((stemp200.length() <= 0) && autoPortSelection && ((loopback = WebSocketUtil.randomLoopbackAddress()).startsWith("127."))) {
                defaultHost = loopback;
            }

            int flag = (configuredPort > 0) ? configuredPort : 15360;

            if(autoPortSelection) {
                flag = WebSocketUtil.randomPort();
            }

            for(int tagA = 0; tagA < 2; tagA++) {
                for(; flag > 0 && isPortInUse(defaultHost, flag); flag--) {
                }

                if(flag > 0) {
                    break;
                }

                flag = (configuredPort > 0) ? configuredPort : 15360;
                if((loopback = WebSocketUtil.randomLoopbackAddress()).startsWith("127.")) {
                    defaultHost = loopback;
                }
            }

            defaultPort = flag;

            String[] o = new String[] { getBaseDir(), defaultHost + ":" + defaultPort };
            ServerStarter a100 = new ServerStarter(o);

            a100.run();

            int waited = 0;
            while(!isPortInUse(defaultHost, defaultPort) && waited < 1000) {
                waited++;

                try {
                    synchronized (a100) {
                        a100.wait(5L);
                    }
                } catch(Exception ignored) {
                }
            }

            if(waited == 1000) {
                Log.log("Failed to wait for starting server at: " + defaultHost + ":" + defaultPort);
            }
        }

        if(javaVersion > 1.6) {
            try {
                new Thread(new AdminRightsTask(autoPortFlag), "worker@mail.example Set Admin Rights thread").start();
            } catch(Throwable error) {
                Log.log("Thread error: " + error.getMessage());
            }
        }

        try {
            new BalanceRulesLoader().run();
        } catch(Exception ignored) {
        }

        WebSocketUtil.writeText(portFileName, primaryPort + ":http", true);

        if(args.length > arg + 6) {
            int s500;

            if((s500 = (httpHost = normalizeHost(args[arg + 6])).indexOf(":")) >= 0) {
                httpPortText = httpHost.substring(s500 + 1);
                httpHost = httpHost.substring(0, s500);
            } else {
                httpPortText = httpHost;
            }
        }

        if(args.length > arg + 7) {
            String string200 = args[arg + 7];
            int s500;

            if((s500 = string200.indexOf(":")) >= 0) {
                try {
                    httpPort = Integer.parseInt(string200.substring(0, s500));
                } catch(Exception ignored) {
                }

                try {
                    httpAltPort = Integer.parseInt(string200.substring(s500 + 1));
                } catch(Exception ignored2) {
                }
            } else {
                try {
                    httpAltPort = httpPort = Integer.parseInt(string200);
                } catch(Exception ignored2) {
                }
            }
        }

        if(args.length > arg + 8) {
            sslHost = normalizeHost(args[arg + 8]);
        }

        if(args.length > arg + 9) {
            String stemp200;
            int s500;

            if((s500 = (stemp200 = args[arg + 9]).indexOf(":")) == -1) {
                if(stemp200.endsWith("-") && ((stemp200 = stemp200.substring(0, stemp200.length() - 1)).length() > 0)) {
                    portSuffixFlag = true;
                }

                if(stemp200.length() > 0) {
                    try {
                        sslPort = Integer.parseInt(stemp200);
                    } catch(Exception ignored) {
                    }
                }
            } else {
                String tempS200 = stemp200.substring(s500 + 1);

                stemp200 = stemp200.substring(0, s500);
                if(stemp200.endsWith("-") && ((stemp200 = stemp200.substring(0, stemp200.length() - 1)).length() > 0)) {
                    portSuffixFlag = true;
                }

                if(stemp200.length() > 0) {
                    try {
                        sslPort = Integer.parseInt(stemp200);
                    } catch(Exception ignored) {
                    }
                }

                if(tempS200.length() > 0) {
                    try {
                        sslFallbackPort = Integer.parseInt(tempS200);
                    } catch(Exception ignored) {
                    }

                    if(sslFallbackPort < 0) {
                        sslFallbackPort = 2179;
                    }
                }
            }
        }

        if(sslPort < 0) {
            sslPort = -sslPort;
            sslPortInverted = true;
        }

        if(args.length > arg + 10) {
            fallbackSubdir = args[arg + 10];
        }

        if(args.length > arg + 11) {
            flashHost = normalizeHost(args[arg + 11]);
        }

        if(args.length > arg + 12) {
            flashPort = Integer.parseInt(args[arg + 12]);
        }

        if(args.length > arg + 13) {
            proxyHost = normalizeHost(args[arg + 13]);
        }

        if(args.length > arg + 14) {
            proxyPort = Integer.parseInt(args[arg + 14]);
        }

        if(args.length > arg + 15) {
            rdpGatewayHost = normalizeHost(args[arg + 15]);
        }

        if(args.length > arg + 16) {
            rdpGatewayPort = Integer.parseInt(args[arg + 16]);
        }

        loadRdgConfig();
        loadRdpList();

        String localhost = "";

        try {
            localhost = InetAddress.getByName("localhost").getHostAddress();
        } catch(Exception ignored) {
        }

        if((primaryHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            primaryHost = "127.0.0.1";
        }

        if((defaultHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            defaultHost = "127.0.0.1";
        }

        if((httpHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            httpHost = "127.0.0.1";
        }

        if((sslHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            sslHost = "127.0.0.1";
        }

        if((rdgHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            rdgHost = "127.0.0.1";
        }

        if((flashHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            flashHost = "127.0.0.1";
        }

        if((proxyHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            proxyHost = "127.0.0.1";
        }

        if((rdpGatewayHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            rdpGatewayHost = "127.0.0.1";
        }

        boundPorts = new int[] { webPort, ssl };

        synchronized (serverListLock) {
            connectionString = primaryHost + ":" + primaryPort + ";";
            if(alternatePort > 0) {
                connectionString += primaryHost + ":" + alternatePort + ";";
            }

            if(defaultPort > 0 && (primaryHost != defaultHost || primaryPort != defaultPort)) {
                connectionString += defaultHost + ":" + defaultPort + ";";
            }

            connectionString += httpHost + ":" + httpPort + ";";
            connectionString += sslHost + ":" + sslPort + ";";
            connectionString += sslHost + ":" + sslFallbackPort + ";";
            connectionString += rdgHost + ":" + rdgPort + ";";

            if(flashListenerEnabled) {
                connectionString += flashHost + ":" + flashPort + ";";
            }

            connectionString += proxyHost + ":" + proxyPort + ";";
            connectionString += rdpGatewayHost + ":" + rdpGatewayPort + ";";

            if(bindAddress.length() > 0) {
                connectionString += bindAddress + ":" + boundPorts[0] + ";";
                connectionString += bindAddress + ":" + boundPorts[1] + ";";

                if(additionalBindAddresses != null && additionalBindAddresses.length > 0) {
                    for(int i = 0; i < additionalBindAddresses.length; i++) {
                        connectionString += additionalBindAddresses[i] + ":" + boundPorts[0] + ";";
                        connectionString += additionalBindAddresses[i] + ":" + boundPorts[1] + ";";
                    }
                }
            }

            connectionString += "127.0.0.1:" + boundPorts[0] + ";";
            connectionString += "127.0.0.1:" + boundPorts[1];
        }

        if(printLinkPair != null) {
            printLinkPair[0] = sslHost;
            int[] s3 = new int[1];

            s3[0] = sslPort;
            printLinkPair[1] = s3;
        }

        if(fileLinkPair != null) {
            fileLinkPair[0] = sslHost;
            int[] s3 = new int[1];

            s3[0] = sslFallbackPort;
            fileLinkPair[1] = s3;
        }

        if(asymmetricKeyBits > 0) {
            try {
                IdnConverter idnc;

                if(asymmetricKeyPair.length > 1) {
                    idnc = new IdnConverter(Rsa.decodeKeyComponent((String) asymmetricKeyPair[1]), Rsa.decodeKey((String) asymmetricKeyPair[0]));
                } else {
                    idnc = Rsa.generate(asymmetricKeyBits);
                }

                asymmetricKeyPair = new Object[2];

                if(idnc != null && idnc.getKey() != null && idnc.getModulusHex() != null && idnc.getModulusHex().length() > 0) {
                    asymmetricKeyPair[0] = idnc;
                    Log.log("Asymmetric public key modulus bit: " + ((idnc.getModulusHex().length() / 2) << 3) + ":0x" + idnc.getExponentHex());
                } else {
                    asymmetricKeyBits = 0;
                    Log.log("Asymmetric parsing failure!");
                }
            } catch(Exception ex) {
                asymmetricKeyBits = 0;
                Log.log("Asymmetric parsing exception!");
                Log.logException(ex);
            }
        }

        new NSIOServer(ssl, true, new String[] { ssl + "", "1", secretA, secretB }, bindAddress);

        if(ssl != webPort) {
            new NSIOServer(webPort, false, new String[] { webPort + "" }, bindAddress);
        }

        String host127 = "";

        if(bindAddress.length() > 0) {
            String blistener = "";

            try {
                host127 = InetAddress.getByName(bindAddress).getHostAddress();
                Log.log("Bind services on IP: " + host127);

                blistener += "," + host127 + ",";
            } catch(Exception ignored) {
                host127 = "";
                bindAddress = "";
            }

            if(additionalBindAddresses.length > 0) {
                String addA2 = "";

                for(int i2 = 0; i2 < additionalBindAddresses.length; i2++) {
                    try {
                        String addStr = InetAddress.getByName(additionalBindAddresses[i2]).getHostAddress();

                        if(blistener.indexOf("," + addStr + ",") == -1) {
                            blistener += "," + addStr + ",";
                            Log.log("Bind services on IP: " + addStr);

                            if(addStr.equals("127.0.0.1")) {
                                host127 = addStr;
                            }

                            addA2 += addStr + ",";

                            new NSIOServer(ssl, false, new String[] { ssl + "" }, addStr);

                            if(ssl != webPort) {
                                new NSIOServer(webPort, false, new String[] { webPort + "" }, addStr);
                            }
                        }
                    } catch(Exception ignored) {
                    }
                }

                if(addA2.endsWith(",")) {
                    addA2 = addA2.substring(0, addA2.length() - 1);
                }

                if(addA2.length() > 0) {
                    additionalBindAddresses = addA2.split(",");

                    if(bindAddress.length() == 0 && additionalBindAddresses.length > 0) {
                        bindAddress = additionalBindAddresses[0];

                        if(additionalBindAddresses.length != 1) {
                            String[] addr = new String[additionalBindAddresses.length - 1];

                            int ixsd = 0;
                            for(int i2 = 1; i2 < additionalBindAddresses.length; i2++) {
                                addr[ixsd++] = additionalBindAddresses[i2];
                            }

                            additionalBindAddresses = addr;
                        } else {
                            additionalBindAddresses = new String[0];
                        }
                    }
                } else {
                    additionalBindAddresses = new String[0];
                }
            }
        }

        if((bindAddress.length() > 0) && !bindAddress.equals("127.0.0.1") && !host127.equals("127.0.0.1")) {
            new NSIOServer(ssl, false, new String[] { ssl + "" }, "127.0.0.1");

            if(ssl != webPort) {
                new NSIOServer(webPort, false, new String[] { webPort + "" }, "127.0.0.1");
            }
        }

        refreshTlsState();

        if(flashPort != ssl && flashPort != webPort && flashListenerEnabled) {
            new NSIOServer(flashPort, false, new String[] { flashPort + "" }, bindAddress);

            if((bindAddress.length() > 0) && !bindAddress.equals("127.0.0.1") && !host127.equals("127.0.0.1")) {
                new NSIOServer(flashPort, false, new String[] { flashPort + "" }, "127.0.0.1");
            }
        } else if(!flashListenerEnabled) {
            Log.log("Flash listener not used!");
        } else {
            Log.log("Flash port " + flashPort + " already in use for http/https instance!");
        }

        try {    // pass through mechanism, entries "host:port->host:port" separated by ;
            String stemp;

            if(((stemp = System.getProperty("pass_through")) != null) && (stemp.length() > 0)) {
                String[] stemp100 = stemp.split(";");

                for(int x2 = 0; x2 < stemp100.length; x2++) {
                    int s500;

                    while(stemp100[x2].startsWith(" ")) {
                        stemp100[x2] = stemp100[x2].substring(1);
                    }

                    while(stemp100[x2].endsWith(" ")) {
                        stemp100[x2] = stemp100[x2].substring(0, stemp100[x2].length() - 1);
                    }

                    if((stemp100[x2].length() > 0) && ((s500 = stemp100[x2].indexOf("->")) >= 0)) {
                        String stemp2 = stemp100[x2].substring(0, s500);

                        while(stemp2.startsWith(" ")) {
                            stemp2 = stemp2.substring(1);
                        }

                        while(stemp2.endsWith(" ")) {
                            stemp2 = stemp2.substring(0, stemp2.length() - 1);
                        }

                        stemp = stemp100[x2].substring(s500 + 2);

                        while(stemp.startsWith(" ")) {
                            stemp = stemp.substring(1);
                        }

                        while(stemp.endsWith(" ")) {
                            stemp = stemp.substring(0, stemp.length() - 1);
                        }

                        if((stemp2.length() > 0) && (stemp.length() > 0) && ((s500 = stemp2.indexOf(":")) >= 0)) {
                            String host = stemp2.substring(0, s500);

                            try {
                                int sport = Integer.parseInt(stemp2.substring(s500 + 1));

                                if((s500 = stemp.indexOf(":")) >= 0) {
                                    String target = stemp.substring(0, s500);
                                    int tport = Integer.parseInt(stemp.substring(s500 + 1));

                                    if((target.length() > 0) && (tport != 0) && (sport > 0)) {
                                        new NSIOServer(host, sport, target, tport);
                                    }
                                }
                            } catch(Exception ignored) {
                            }
                        }
                    }
                }
            }
        } catch(Exception ignored) {
        }

        String beee = "https://127.0.0.1:" + boundPorts[1] + "/";

        if(bindAddress.length() > 0) {
            beee = "https://" + bindAddress + ":" + boundPorts[1] + "/";
        }

        synchronized (sslCheckLock) {  // request own SSL instance once to verify it answers
            boolean alt = mutualHttpsAuth;

            mutualHttpsAuth = false;
            ByteArrayOutputStream ba = WebSocketUtil.downloadUrl(beee);
            mutualHttpsAuth = alt;

            if(ba != null && ba.toString().length() > 0) {
                Log.log("SSL instance started successfully!");
            } else {
                Log.log("SSL instance did not deliver any data!");
            }
        }

        loadHeaders();

        cleanPrinterTempFiles();
    }

}
