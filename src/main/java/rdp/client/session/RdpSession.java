package rdp.client.session;

import java.net.InetAddress;

import com.Log;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.FolderSession;
import com.selranex.socketjw.Session;

import app.channel.OrderDecoder;
import app.garrono.FileSystemHandler;
import app.garrono.GarronoChannel;
import app.garrono.PrintSession;
import clipboard.ClipboardChannel;
import rdp.channel.display.DisplayControlChannel;
import rdp.channel.display.MonitorLayout;
import app.mcs.ClientSession;
import app.mcs.ConnectSequence;
import app.mcs.ConnectionOptions;
import app.channel.DomainSet;
import app.mcs.PacketWriter;
import app.mcs.RdpSocketNegotiator;

/**
 * The RDP session a client session drives (SessionLauncher sets it up): connect negotiates with
 * the server named by the start arguments and then routes what the server sends, fast-path
 * updates to the browser as scripts and channel data to the channel registered for its id.
 */
public final class RdpSession extends FolderSession
{
    public final Object lock = new Object();
    public String initScript = "";
    public String userScript = "";
    public String userName = "";
    public boolean noUserFolder = false;
    public String vmId = "";
    public String hostNames = "";
    public final Engine engine = new Engine();
    private final Session client;
    private String folder = "";

    public RdpSession(Session client)
    {
        this.client = client;
    }

    /**
     * The drive-redirection folder, the folder key, the download root and the session's unique
     * id (the computer name).
     */
    public void setFolders(String folder, String folderKey, String downloadRoot, String uniqueId)
    {
        this.folder = folder;
        this.uniqueId = uniqueId;
    }

    private volatile RdpSocketNegotiator connection;
    private volatile ClientSession session;

    /**
     * A message from the page after the start message: "resize &lt;width&gt; &lt;height&gt;" sends the
     * new size as a monitor layout once the display control channel is active (W.dynDim);
     * "clip &lt;base64 of UTF-8 text&gt;" and "clipimage &lt;PNG data URL&gt;" offer what the page
     * copied to the server's clipboard.
     */
    public void handleInput(String message)
    {
        ClientSession s = session;
        String[] p = message.trim().split(" ");
        if (s == null)
            return;
        if (p[0].equals("resize") && p.length == 3) {
            DisplayControlChannel display;
            synchronized (s.dynDimLock) {
                display = s.dynDimActive ? s.dynDimChannel : null;
            }
            if (display != null)
                display.sendMonitorLayout(1, new MonitorLayout[] {new MonitorLayout(1, 0, 0, Integer.parseInt(p[1]), Integer.parseInt(p[2]), 0, 0, 0, 0, 0)});
        } else if ((p[0].equals("clip") || p[0].equals("clipimage")) && p.length == 2 && s.channel("cliprdr") != null) {
            ClipboardChannel clip = (ClipboardChannel) s.channel("cliprdr");
            if (p[0].equals("clip"))
                clip.offerText(p[1]);
            else
                clip.offerImage(p[1]);
        } else {
            Log.log("RDP client message not known: " + p[0]);
        }
    }

    /**
     * Connects with the start arguments (-u user, -p password, -d domain, -n computer name, -X no
     * for no printers, -h no for no drives, -F no for no shared folder, -z no for no clipboard, the
     * target host[:port] last) and runs the session until the server ends it; failures are thrown
     * to the launcher after the W.* script the negotiation sent.
     */
    public void connect(String[] args) throws Exception
    {
        ConnectionOptions options = new ConnectionOptions();
        String domain = "";
        String computerName = "";
        boolean printing = true;
        boolean files = true;
        boolean shared = true;
        for (int i = 0; i + 1 < args.length - 1; i++) {
            if (args[i].equals("-u"))
                options.settings.userName = args[++i];
            else if (args[i].equals("-p"))
                options.settings.password = args[++i];
            else if (args[i].equals("-d"))
                domain = args[++i];
            else if (args[i].equals("-n"))
                computerName = args[++i];
            else if (args[i].equals("-X"))
                printing = !args[++i].equalsIgnoreCase("no");
            else if (args[i].equals("-h"))
                files = !args[++i].equalsIgnoreCase("no");
            else if (args[i].equals("-F"))
                shared = !args[++i].equalsIgnoreCase("no");
            else if (args[i].equals("-z"))
                options.settings.clipboard = !args[++i].equalsIgnoreCase("no");
        }
        String target = args[args.length - 1];
        int colon = target.lastIndexOf(':');
        options.settings.host = (colon >= 0) ? target.substring(0, colon) : target;
        if (colon >= 0)
            options.settings.port = Integer.parseInt(target.substring(colon + 1));
        options.settings.securityEnabled = NSIOServer.rdpSslEnabled;
        options.preAuthToken = vmId;
        options.scriptBridge = client;
        options.rdpReconnectionRecognition.credSspUser = options.settings.userName;
        options.rdpReconnectionRecognition.credSspPassword = options.settings.password;
        options.rdpReconnectionRecognition.credSspDomain = domain;
        options.rdpReconnectionRecognition.credSspServer = options.settings.host;
        options.rdpReconnectionRecognition.credSspWorkstation = computerName;

        options.settings.clientName = computerName;
        ClientSession session = new ClientSession(client);
        this.session = session;
        session.settings = options.settings;
        GarronoChannel drive = new GarronoChannel(session, uniqueId);
        // the folders, unless file transfer is off (-h no, as settings.js or a file access rule gives it)
        if (files && !noUserFolder)
            drive.addDevice(new FileSystemHandler(8, driveName(folder), folder, drive));
        if (files && shared && sharedFolder.length() > 0)
            drive.addDevice(new FileSystemHandler(8, driveName(sharedFolder), sharedFolder, drive));
        session.printSettings = engine.printData;
        // the printer, unless printing is off (-X no), when there is a print folder and a PostScript converter to make its PDFs
        if (printing && engine.printData != null && NSIOServer.baseDir.length() > 0)
            drive.addDevice(PrintSession.printer(drive, session, engine.printData[3], null));
        // beside it the printers of printer.bin, each converted by its type
        Object[] custom = NSIOServer.customPrinters;
        if (printing && engine.printData != null && custom != null)
            for (Object printer : custom)
                drive.addDevice(PrintSession.printer(drive, session, engine.printData[3], (String[]) printer));
        options.fastPathHandler = new OrderDecoder(new DomainSet(), session);
        RdpSocketNegotiator rdp = new RdpSocketNegotiator(options);
        connection = rdp;
        rdp.connect(InetAddress.getByName(options.settings.host), options.settings.port, new int[1]);
        ConnectSequence.run(rdp, options, session, drive);
        try {
            PacketWriter data;
            while ((data = rdp.receive()) != null) {
                int type = data.readByte() >> 2;
                if (type == 8) { // disconnect provider ultimatum
                    Log.log("RDP server disconnected");
                    return;
                }
                if (type != 26) { // send data indication
                    Log.log("MCS PDU not routed: " + type);
                    continue;
                }
                data.skip(2); // initiator
                int channelId = data.readShortBigEndian();
                data.skip(1); // priority and segmentation
                int length = data.readByte();
                if ((length & 0x80) != 0)
                    length = ((length & 0x3f) << 8) | data.readByte();
                if (channelId == session.ioChannelId)
                    ConnectSequence.shareData(data);
                else
                    session.route(channelId, data);
            }
        } finally {
            rdp.disconnect();
        }
    }

    /** A drive's DOS name: the first 7 characters of its folder's name. */
    private static String driveName(String path)
    {
        String name = new java.io.File(path).getName();
        return name.substring(0, Math.min(7, name.length()));
    }

    @Override
    public String getUserName()
    {
        return userName;
    }

    @Override
    public void stop()
    {
        RdpSocketNegotiator rdp = connection;
        if (rdp != null)
            rdp.disconnect();
    }

    /** The RDP engine: print settings and the display. */
    public final class Engine
    {
        public String[] printData = null;
        public final Display display = new Display();
    }

    /** The RDP display in the browser. */
    public final class Display
    {
        /**
         * A reloaded page took the session over (the browser session now writes to it): the
         * page gets its start script again.
         */
        public void reload(String script, String[] args)
        {
            client.send(script, false);
        }
    }
}
