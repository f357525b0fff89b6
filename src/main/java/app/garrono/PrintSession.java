package app.garrono;

import app.mcs.ClientSession;
import com.Clock;
import com.Log;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.codec.Base64;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A redirected printer of the drive channel (device type 4, its handler's property "PRINTER"):
 * the names, flags and cached settings announced in the device list, and its print jobs. A job
 * (create, writes, close on file id 0) is spooled to a file that a PrintJob converts into the
 * print folder (spoolDir) and offers to the page.
 */
public final class PrintSession {
	public String printerName = "";
	public String driverName = "";
	public byte[] cachedConfig = null;
	/** The name the printer's settings are cached under. */
	public String cacheKey = "";
	public boolean defaultPrinter = false;
	public boolean networkPrinter = false;
	public boolean tsPrinter = false;
	public boolean xpsFormat = false;
	/** The server accepted the printer as an XPS device. */
	public boolean xpsAccepted = false;
	/** The cached settings are the defaults, not the user's own. */
	public boolean defaultSettings = true;

	/** The folder the converted jobs go to (print5/&lt;computer&gt;), which the page fetches from. */
	public String spoolDir = "";
	/** The converter kind: "ps", "pcl6" or "xps"; "pdf" (a printer.bin printer) is delivered as the server sent it. */
	public String printType = "ps";
	public int pdfLevel = 0;
	/** How long a job waits for further files of the same job (0: not at all). */
	public long waitTimeout = 0L;
	public final Clock clock = Clock.getInstance();
	public volatile long waitStart = 0L;
	public volatile PrintJob activeJob = null;
	public final Object jobLock = new Object();
	public List<PrintJob> jobs = new ArrayList<PrintJob>();
	/** The job is delivered as the server sent it, not converted. */
	public boolean rawOutput = false;
	/** Converter options put before the configured arguments. */
	public String extraOptions = "";
	/** The PDF gets the marks that make it print when the page opens it. */
	public boolean usePdfMarks = true;
	public boolean noPdfMarks = false;
	/** The pdfmark file the PostScript converter reads after the job. */
	public String pdfMarksPath = "";
	public boolean customPrint = false;
	public String customPrinter = "";
	public String unknownId = "";
	public boolean base64Output = false;
	public boolean suppressUnknownProtocol = false;
	public ClientSession.Connection connection;
	private String spoolFile;
	/** Numbers the jobs of all printers, which share the print folder. */
	private static final AtomicInteger jobCount = new AtomicInteger();

	/**
	 * The session's default printer (custom null), a PostScript printer, or a printer of printer.bin
	 * (custom {name, type} as NSIOServer.parseCustomPrinters gives it, whose type it tells by the
	 * name, so the name is the driver's too; its jobs are offered to the page for the local printer of that
	 * name, an xps one is announced in XPS format). Its settings come from the printer cache
	 * (&lt;base&gt;/printer/, under session=&gt;printer*host:port, else with load_default_printer_settings
	 * the defaults stored under printer*host:port); its jobs go to spoolDir.
	 */
	public static FileSystemHandler printer(GarronoChannel channel, ClientSession owner, String spoolDir, String[] custom) {
		PrintSession printer = new PrintSession();
		printer.printerName = "PDF Printer";
		printer.driverName = "MS Publisher Imagesetter";
		printer.defaultPrinter = true;
		if (custom != null) {
			printer.printerName = printer.driverName = printer.customPrinter = custom[0];
			printer.printType = custom[1];
			printer.defaultPrinter = false;
			printer.customPrint = true;
			printer.xpsFormat = custom[1].equals("xps");
		}
		printer.cacheKey = printer.printerName;
		printer.spoolDir = spoolDir;
		printer.connection = owner.connection;
		printer.pdfMarksPath = NSIOServer.tempDir + NSIOServer.fileSeparator + "printmarks.ps";
		try {
			Files.write(new File(printer.pdfMarksPath).toPath(), "[ {Catalog} << /OpenAction << /S /Named /N /Print >> >> /PUT pdfmark\n".getBytes(StandardCharsets.US_ASCII));
		} catch (Exception e) {
			Log.log("Print marks not written: " + e.getMessage());
		}
		String host = owner.settings == null ? "" : "*" + owner.settings.host + ":" + owner.settings.port;
		String dir = NSIOServer.getBaseDirectory() + "printer" + NSIOServer.fileSeparator;
		File own = new File(dir + Base64.encode((channel.sessionName + "=>" + printer.printerName + host).getBytes(StandardCharsets.UTF_8)).replace("=", ""));
		File defaults = new File(dir + Base64.encode((printer.printerName + host).getBytes(StandardCharsets.UTF_8)).replace("=", ""));
		try {
			if (own.isFile()) {
				printer.cachedConfig = Files.readAllBytes(own.toPath());
				printer.defaultSettings = false;
			} else if (NSIOServer.defaultPrinterLoadMode > 0 && defaults.isFile()) {
				printer.cachedConfig = Files.readAllBytes(defaults.toPath());
			}
			if (printer.cachedConfig != null)
				owner.printerBlobs.put(printer.printerName, printer.cachedConfig);
		} catch (Exception e) {
			Log.log("Printer settings not read: " + e.getMessage());
		}
		FileSystemHandler device = new FileSystemHandler(4, custom == null ? "PRN1" : "PRN" + (channel.deviceCount + 1), spoolDir, channel);
		device.properties.put("PRINTER", printer);
		return device;
	}

	/** A job starts: a new spool file; its file id is 0. */
	synchronized int create(int[] result) {
		spoolFile = NSIOServer.tempDir + NSIOServer.fileSeparator + "print" + System.nanoTime() + ".spool";
		try {
			new RandomAccessFile(spoolFile, "rw").close();
		} catch (Exception e) {
			return FileSystemHandler.STATUS_ACCESS_DENIED;
		}
		result[0] = 0;
		return 0;
	}

	/** Job data at offset into the spool file. */
	synchronized int write(byte[] data, int length, long offset, int[] result) {
		result[0] = 0;
		if (spoolFile == null)
			return FileSystemHandler.STATUS_INVALID_HANDLE;
		try (RandomAccessFile f = new RandomAccessFile(spoolFile, "rw")) {
			f.seek(offset);
			f.write(data, 0, length);
		} catch (Exception e) {
			return FileSystemHandler.STATUS_ACCESS_DENIED;
		}
		result[0] = length;
		return 0;
	}

	/** The job is complete: a PrintJob converts it on its own thread. */
	synchronized int close() {
		if (spoolFile == null)
			return FileSystemHandler.STATUS_INVALID_HANDLE;
		PrintJob job = new PrintJob(this, this, spoolFile, "print" + jobCount.incrementAndGet() + "_" + System.currentTimeMillis() + ".pdf", 1);
		spoolFile = null;
		synchronized (jobLock) {
			jobs.add(job);
		}
		new Thread(job, "Printer pdf worker").start();
		return 0;
	}

	/** Ends the waiting for files of the active job (job null) or makes job the active one. */
	static void releaseJob(PrintSession session, PrintJob job) {
		session.activeJob = job;
	}

	/** A file's content as Latin-1 text, or null. */
	static String readFile(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			return null;
		}
	}

	/** The script offering the page the converted file by the base64 of its name. */
	static String downloadScript(String encodedName) {
		return "W.downloadprintB64(\"" + encodedName + "\", 0);";
	}

	/** The suffix a direct-store payload carries: a unique id of the store request. */
	static String storeSuffix() {
		return Long.toString(System.currentTimeMillis());
	}

	/** The script telling a page that stores files directly of a file written for it. */
	static String directStoreScript(String payload) {
		return "W.NewFileRefresh(\"" + payload + "\", false);";
	}
}
