/*
 * Runs one print job on its own thread. run may first wait while more files are added through
 * addFile. It then either feeds the spool source file and the added files to an external converter
 * chosen by the session's print type, or just renames the source into the spool directory. Last,
 * it sends the page a script call naming the result. addFile and cancel are called from other
 * threads: they share the files array, the parameters string and the waiting flag with run, and
 * wake it through monitor. The PrintSession supplies timing, flags and the socket connection, and
 * its jobs list is updated under jobLock when the job ends.
 */
package app.garrono;

import com.Log;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.WebSocketUtil;
import com.selranex.socketjw.codec.Base64;

import java.io.File;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A print job of a redirected printer: after waiting for further files of the job it checks the
 * configured converter (size, date and bytes), converts the spool file into the print folder as
 * a PDF (with print marks), and tells the page (W.downloadprint*).
 */
public final class PrintJob implements Runnable {
	/**
	 * Set by cancel and checked by the wait loop and once after it; run also sets it when it
	 * finishes.
	 */
	private volatile boolean cancelled;
	private PrintSession session;
	private String sourceFile;
	private String targetFile;
	private String outputName;
	/**
	 * True only while the converter process runs, and ps holds that process during that time.
	 */
	private volatile boolean running;
	public Process ps;
	/**
	 * Holds the quoted paths of the added files, each preceded by a space, e.g. ` "a.spl"
	 * "b.spl"`. They are placed right after the source path on the converter command line.
	 */
	private String parameters;
	/**
	 * True only while run sits in monitor.wait, so addFile and cancel notify only then.
	 */
	private volatile boolean waiting;
	private Object monitor;
	/**
	 * Paths of files added after the source. It is null until the first one arrives, and it is
	 * cleared when those files are deleted.
	 */
	private String[] files;
	/**
	 * Zero skips the wait and conversion, and the result is reported as an unknown print. run also
	 * sets it to zero when conversion yields nothing usable.
	 */
	private int printMode;
	private PrintSession prints;
	
	PrintJob(final PrintSession prints, final PrintSession session, final String sourceFile, final String outputName, final int printMode) {
		this.prints = prints;
		this.cancelled = false;
		this.session = null;
		this.outputName = "";
		this.running = false;
		this.ps = null;
		this.parameters = "";
		this.waiting = false;
		this.monitor = new Object();
		this.files = null;
		this.printMode = 0;
		this.session = session;
		this.sourceFile = sourceFile;
		this.outputName = outputName;
		this.printMode = printMode;
		// The spool directory is created when missing, and the target keeps outputName as its file
		// name inside it.
		final File file = new File(session.spoolDir);
		if (!file.exists()) {
			NSIOServer.ensureDirectory(session.spoolDir);
		}
		this.targetFile = session.spoolDir + NSIOServer.fileSeparator + outputName;
	}
	
	/**
	 * Only existing files are taken, and each one grows the array by one copy and extends
	 * parameters. If run is waiting, it resets the given session's waitStart and wakes run, so the
	 * wait starts over.
	 */
	public final void addFile(final String str, final PrintSession printSession) {
		if (this.files == null) {
			final File file = new File(str);
			if (!file.exists()) {
				Log.log("Print add file was not existing: " + str);
				return;
			}
			(this.files = new String[1])[0] = str;
			this.parameters = this.parameters + " \"" + str + "\"";
			synchronized (this.monitor) {
				if (this.waiting) {
					printSession.waitStart = printSession.clock.currentMillis();
					this.monitor.notifyAll();
				}
			}
		}
		else {
			final File file2 = new File(str);
			if (file2.exists()) {
				final String[] files = new String[this.files.length + 1];
				for (int i = 0; i < this.files.length; ++i) {
					files[i] = this.files[i];
				}
				files[this.files.length] = str;
				this.files = files;
				this.parameters = this.parameters + " \"" + str + "\"";
				synchronized (this.monitor) {
					if (this.waiting) {
						printSession.waitStart = printSession.clock.currentMillis();
						this.monitor.notifyAll();
					}
				}
			}
			else {
				Log.log("Print add file was not existing: " + str);
			}
		}
	}
	
	/**
	 * Wakes a waiting run so it sees the flag and returns. The added files are deleted here, but
	 * the source file is not.
	 */
	public final void cancel() {
		this.cancelled = true;
		synchronized (this.monitor) {
			if (this.waiting) {
				this.monitor.notifyAll();
			}
		}
		final String[] files = this.files;
		if (files != null) {
			this.files = null;
			for (int i = 0; i < files.length; ++i) {
				try {
					new File(files[i]).delete();
				}
				catch (Exception ex) {}
			}
		}
	}
	
	/**
	 * Called when a converter fails its check; it logs the executable and deletes the added files.
	 */
	private void fail(final String str) {
		Log.log("Failed to get runtime to executable: " + str);
		final String[] files = this.files;
		if (files != null) {
			this.files = null;
			for (int i = 0; i < files.length; ++i) {
				try {
					new File(files[i]).delete();
				}
				catch (Exception ex) {}
			}
		}
	}
	
	@Override
	public final void run() {
		// The session is moved into a local and the field is cleared.
		PrintSession session = this.session;
		this.session = null;
		final int pdfLevel = session.pdfLevel;
		// Elapsed time counts from session.waitStart, which each added file resets. The loop runs
		// at least once. It goes on while another job is active or less than waitTimeout has
		// passed, and stops once 60 seconds have passed since the last reset. Example: with
		// waitTimeout 5000 and a file added at 3 s, the count restarts and the job waits about
		// another 5 s.
		if (session.waitTimeout > 0L && this.printMode != 0) {
			long elapsed = session.clock.currentMillis() - session.waitStart;
			boolean firstWait = true;
			try {
				// wait for further files of the same job, at most one minute
				while (!this.cancelled && elapsed < 60000L && (session.activeJob != null || elapsed < session.waitTimeout || firstWait)) {
					firstWait = false;
					synchronized (this.monitor) {
						this.waiting = true;
						this.monitor.wait(session.waitTimeout);
						this.waiting = false;
					}
					elapsed = session.clock.currentMillis() - session.waitStart;
				}
			}
			catch (Exception ex) {}
			// Once the wait ends, for whatever reason, releaseJob is called with null under
			// jobLock.
			try {
				synchronized (session.jobLock) {
					PrintSession.releaseJob(session, null);
				}
			}
			catch (Exception ex2) {}
		}
		// A cancelled job leaves the session's job list and returns without producing output.
		if (this.cancelled) {
			try {
				synchronized (session.jobLock) {
					if (session.jobs != null) {
						session.jobs.remove(this);
					}
				}
			}
			catch (Exception ex3) {}
			session = null;
			this.ps = null;
			return;
		}
		// Any old target is deleted first, so a target found after the converter runs is its new
		// output.
		final File source = new File(this.sourceFile);
		final File target = new File(this.targetFile);
		try {
			if (target.exists()) {
				target.delete();
			}
		}
		catch (Exception ex4) {}
		if (source.exists()) {
			boolean convert = true;
			String executable = "";
			final String printType = session.printType;
			String arguments = "";
			boolean applyPdfMarks = false;
			// Raw output, mode zero or an unknown print type skips conversion, and the source is
			// only renamed.
			if (!session.rawOutput && this.printMode != 0) {
				// each converter must match its known size, date and signature
				if (printType.equals("pcl6")) {
					executable = NSIOServer.pcl6Path;
					final File executableFile = new File(NSIOServer.pcl6Path);
					// The pcl6 converter runs only if its length, modification time and bytes at
					// an offset equal the values kept in NSIOServer fields. Otherwise the source
					// and added files are deleted and run returns.
					if (!executableFile.exists() || executableFile.length() != NSIOServer.startTime || executableFile.lastModified() != NSIOServer.lastTouchTime || !WebSocketUtil.fileMatchesBytesAt(NSIOServer.pcl6Path, NSIOServer.fallbackBytes, NSIOServer.lastSeenTime)) {
						try {
							source.delete();
						}
						catch (Exception ex5) {}
						this.fail(executable);
						return;
					}
					arguments = NSIOServer.settingsPath;
				}
				else if (printType.equals("ps")) {
					// Same check for the ps converter, against its own set of NSIOServer values.
					executable = NSIOServer.baseDir;
					final File executableFile = new File(NSIOServer.baseDir);
					if (!executableFile.exists() || executableFile.length() != NSIOServer.lastPollTime || executableFile.lastModified() != NSIOServer.cleanIntervalMillis || !WebSocketUtil.fileMatchesBytesAt(NSIOServer.baseDir, NSIOServer.cachedBytes, NSIOServer.elapsedTime)) {
						try {
							source.delete();
						}
						catch (Exception ex6) {}
						this.fail(executable);
						return;
					}
					arguments = NSIOServer.commandTemplate;
				}
				else if (printType.equals("xps")) {
					// Same check for the xps converter.
					executable = NSIOServer.xpsPath;
					final File executableFile = new File(NSIOServer.xpsPath);
					if (!executableFile.exists() || executableFile.length() != NSIOServer.stampOne || executableFile.lastModified() != NSIOServer.stampThree || !WebSocketUtil.fileMatchesBytesAt(NSIOServer.xpsPath, NSIOServer.bufferBytes, NSIOServer.stampTwo)) {
						try {
							source.delete();
						}
						catch (Exception ex7) {}
						this.fail(executable);
						return;
					}
					arguments = NSIOServer.commandTemplateThree;
				}
				else {
					convert = false;
				}
			}
			else {
				convert = false;
			}
			// Session extra options go before the converter arguments; when neither side has a
			// space at the join, one is inserted.
			if (session.extraOptions != null && session.extraOptions.length() > 0) {
				if (arguments.length() > 0) {
					if (session.extraOptions.endsWith(" ") || arguments.startsWith(" ")) {
						if (session.extraOptions.endsWith(" ")) {
							arguments = session.extraOptions + arguments.substring(1);
						}
						else {
							arguments = " " + session.extraOptions + arguments;
						}
					}
					else {
						arguments = session.extraOptions + " " + arguments;
					}
				}
				else {
					arguments = session.extraOptions;
				}
			}
			boolean checkPrintMarks = false;
			if (convert) {
				String commandLine;
				// When the source and target placeholders stand next to each other, the added
				// files go directly after the source. Example: "%source% %target%" becomes
				// "\"in.spl\" \"b.spl\" \"out.pdf\"". Otherwise each placeholder is replaced on
				// its own.
				if (arguments.indexOf("%target% %source%") >= 0) {
					commandLine = WebSocketUtil.replaceAll2(arguments, "%target% %source%", "\"" + this.targetFile + "\" " + "\"" + this.sourceFile + "\"" + this.parameters);
				}
				else if (arguments.indexOf("%source% %target%") >= 0) {
					commandLine = WebSocketUtil.replaceAll2(arguments, "%source% %target%", "\"" + this.sourceFile + "\"" + this.parameters + " \"" + this.targetFile + "\"");
				}
				else {
					commandLine = WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(arguments, "%source%", "\"" + this.sourceFile + "\"" + this.parameters), "%target%", "\"" + this.targetFile + "\"");
				}
				boolean skipPdfMarks = false;
				// The %nopdfmarks% marker or the session's noPdfMarks flag clears usePdfMarks on
				// the session, so the change also holds for later jobs of that session.
				if (commandLine.indexOf("%nopdfmarks%") >= 0) {
					skipPdfMarks = true;
					session.usePdfMarks = false;
					commandLine = WebSocketUtil.replaceAll2(commandLine, "%nopdfmarks%", "");
				}
				if (!skipPdfMarks && session.noPdfMarks) {
					skipPdfMarks = true;
					session.usePdfMarks = false;
				}
				final int index = commandLine.indexOf("%pdfmarks%");
				// For ps, the marks file is passed to the converter itself, at %pdfmarks% or at
				// the end, and the output is checked later. Other types get the marks applied to
				// the finished PDF by PdfMarker.
				if (!skipPdfMarks && (pdfLevel > 0 || session.usePdfMarks)) {
					if (printType.equals("ps")) {
						if (index >= 0) {
							commandLine = WebSocketUtil.replaceAll2(commandLine, "%pdfmarks%", "\"" + session.pdfMarksPath + "\"");
						}
						else {
							commandLine = commandLine + " \"" + session.pdfMarksPath + "\"";
						}
						if (session.pdfMarksPath.length() > 0 && commandLine.indexOf(session.pdfMarksPath) >= 0) {
							checkPrintMarks = true;
						}
					}
					else {
						applyPdfMarks = true;
						if (index >= 0) {
							commandLine = WebSocketUtil.replaceAll2(commandLine, "%pdfmarks%", "");
						}
					}
				}
				else if (index >= 0) {
					commandLine = WebSocketUtil.replaceAll2(commandLine, "%pdfmarks%", "");
				}
				// Quoting the executable keeps a path with spaces together when the line is split
				// and rejoined below.
				if (executable.length() > 0) {
					if (!executable.startsWith("\"") && !executable.startsWith("'")) {
						executable = "\"" + executable;
					}
					if (!executable.endsWith("\"") && !executable.endsWith("'")) {
						executable += "\"";
					}
				}
				// count starts as the number of non-empty tokens and drops by one for each token
				// merged into another, so it ends as the size of the command array.
				final String[] tokens = WebSocketUtil.splitOnChar(executable + " " + commandLine, ' ');
				int count = tokens.length;
				for (int j = 0; j < tokens.length; ++j) {
					if (tokens[j].length() <= 0) {
						--count;
					}
				}
				// join quoted arguments that were split at their spaces
				for (int k = 0; k < tokens.length; ++k) {
					// A token that opens with a quote absorbs the following non-empty tokens up to
					// one ending with a quote. Example: `"C:\Program` and `Files\gs.exe"` become
					// `"C:\Program Files\gs.exe"`, and k jumps past the absorbed tokens.
					if (tokens[k].startsWith("\"") && !tokens[k].endsWith("\"")) {
						int next = k + 1;
						while (next < tokens.length) {
							if (tokens[next].length() <= 0) {
								++next;
							}
							else {
								tokens[k] = tokens[k] + " " + tokens[next];
								if (tokens[next].endsWith("\"")) {
									k = next;
									tokens[next] = "";
									--count;
									break;
								}
								tokens[next] = "";
								--count;
								++next;
							}
						}
					}
					else if (tokens[k].endsWith("\"")) {
						int previous = k - 1;
						int start = -2;
						while (previous < tokens.length && previous >= 0) {
							if (tokens[previous].length() <= 0) {
								--previous;
							}
							else if (tokens[previous].indexOf("\"") < 0) {
								--previous;
							}
							else {
								if (!tokens[previous].startsWith("\"") && !tokens[previous].endsWith("\"")) {
									start = previous;
								}
								break;
							}
						}
						int next = start + 1;
						if (start >= 0) {
							while (next < tokens.length) {
								if (tokens[next].length() <= 0) {
									++next;
								}
								else {
									tokens[start] = tokens[start] + " " + tokens[next];
									if (tokens[next].endsWith("\"")) {
										tokens[next] = "";
										--count;
										break;
									}
									tokens[next] = "";
									--count;
									++next;
								}
							}
							// move the inner quote of an option like name="value" to the front
							final int quoteIndex;
							// Continuing the example, the trailing quote is cut and the inner one
							// moved to the front, giving `"-sOutputFile=a b.pdf"`. That token then
							// loses its outer quotes when the command array is built.
							if ((quoteIndex = tokens[start].indexOf("\"")) >= 0) {
								tokens[start] = tokens[start].substring(0, tokens[start].length() - 1);
								tokens[start] = "\"" + tokens[start].substring(0, quoteIndex) + tokens[start].substring(quoteIndex + 1) + "\"";
							}
						}
					}
				}
				// Empty tokens are skipped, so the array holds exactly count entries.
				String[] command = new String[count];
				int position = 0;
				for (int l = 0; l < tokens.length; ++l) {
					if (tokens[l].length() > 0) {
						// exec passes quotes on, so a quoted token goes without them
						command[position++] = tokens[l].length() > 1 && tokens[l].startsWith("\"") && tokens[l].endsWith("\"") ? tokens[l].substring(1, tokens[l].length() - 1) : tokens[l];
					}
				}
				// The loop body runs once, or twice when the Windows retry below sets useCmdShell
				// and continues.
				while (true) {
					// useCmdShell is a static NSIOServer flag, so once set it applies to every
					// later job. The shell gets the unsplit command line wrapped in one pair of
					// quotes.
					if (NSIOServer.useCmdShell) {
						final String[] shellCommand = new String[3];
						shellCommand[0] = "cmd.exe";
						shellCommand[1] = "/C";
						shellCommand[2] = "\"" + executable + " " + commandLine + "\"";
						command = shellCommand;
					}
					// The converter inherits this process's environment, except the names TEMP,
					// TMP, temp and tmp. Those are replaced by two entries pointing at
					// NSIOServer.tempDir. If building the list throws, environment stays null and
					// exec passes on the inherited environment.
					String[] environment = null;
					try {
						final Map<String, String> getenv = System.getenv();
						String[] variables = new String[getenv.size()];
						int variableCount = 0;
						for (final Object next : getenv.keySet()) {
							final String name = next.toString();
							if (!name.equals("TEMP") && !name.equals("TMP") && !name.equals("temp") && !name.equals("tmp")) {
								final String value = "" + getenv.get(next);
								if (name.startsWith("=") && ("=" + value).startsWith(name)) {
									variables[variableCount++] = "=" + value;
								}
								else {
									variables[variableCount++] = name + "=" + value;
								}
							}
						}
						// The array is resized unless exactly two slots are free. Example: 10
						// variables including TEMP and TMP leave 8 entries and 2 free slots, so
						// the array is kept; 10 variables without them give a new array of 12.
						if (variables.length - variableCount != 2) {
							final String[] resized = new String[variableCount + 2];
							for (int m = 0; m < variableCount; ++m) {
								resized[m] = variables[m];
							}
							variables = resized;
						}
						// the converter gets its own temp directory
						variables[variableCount++] = "TEMP=" + NSIOServer.tempDir;
						variables[variableCount] = "TMP=" + NSIOServer.tempDir;
						environment = variables;
					}
					catch (Exception ex8) {}
					try {
						// A worker thread runs ProcessDrainer on the process. The job waits up to
						// ten minutes for that thread, and if it is still alive the process is
						// destroyed.
						final Process process = Runtime.getRuntime().exec(command, environment);
						final Thread thread = new Thread(new ProcessDrainer(process), "Printer pdf child worker");
						this.ps = process;
						this.running = true;
						boolean failed = false;
						try {
							thread.start();
							thread.join(600000L);
						}
						catch (Throwable t) {
							failed = true;
						}
						try {
							if (thread.isAlive()) {
								process.destroy();
							}
						}
						catch (Exception ex9) {
							failed = true;
						}
						this.running = false;
						this.ps = null;
						// retry once through the command shell (Windows)
						if (!failed && !target.exists() && !NSIOServer.useCmdShell && NSIOServer.fileSeparator.equals("\\")) {
							NSIOServer.useCmdShell = true;
							Log.log("Failed to create file, try now second way.");
							continue;
						}
					}
					catch (Throwable t2) {
						Log.log("Print exec error: " + t2.getMessage());
					}
					// A non-empty target counts as converted output and the source is deleted,
					// except in the case below.
					if (target.exists() && target.length() >= 1L) {
						// An output under 3000 bytes from a ps run with marks is read back. If the
						// print-marks entry is missing, the output is discarded and the source
						// itself becomes the target.
						if (target.length() < 3000L && checkPrintMarks) {
							final String content;
							// without the print marks the unconverted source is delivered (Ghostscript 10 writes "/N /Print")
							if ((content = PrintSession.readFile(target)) != null && content.length() > 0 && !Pattern.compile("/N\\s*/Print").matcher(content).find()) {
								this.printMode = 0;
								applyPdfMarks = false;
								if (target.exists()) {
									try {
										target.delete();
									}
									catch (Exception ex10) {}
								}
								try {
									source.renameTo(target);
								}
								catch (Exception ex11) {}
								Log.log("Printmarked pdf not recognized!");
							}
							else {
								try {
									source.delete();
								}
								catch (Exception ex12) {}
							}
						}
						else {
							try {
								source.delete();
							}
							catch (Exception ex13) {}
						}
					}
					else {
						// With no usable output, the source is renamed to the target, and mode
						// zero makes the page treat it as an unknown print.
						this.printMode = 0;
						applyPdfMarks = false;
						if (target.exists()) {
							try {
								target.delete();
							}
							catch (Exception ex14) {}
						}
						try {
							source.renameTo(target);
						}
						catch (Exception ex15) {}
					}
					// The added files are deleted after any conversion attempt.
					final String[] files = this.files;
					if (files != null) {
						this.files = null;
						for (int i = 0; i < files.length; ++i) {
							try {
								new File(files[i]).delete();
							}
							catch (Exception ex) {}
						}
					}
					break;
				}
			}
			else {
				// Without conversion, marks are still applied to the renamed file in a non-zero
				// mode when pdfLevel is positive or the session uses print marks.
				if (this.printMode != 0 && (pdfLevel > 0 || session.usePdfMarks)) {
					applyPdfMarks = true;
				}
				try {
					source.renameTo(target);
				}
				catch (Exception ex16) {}
			}
			if (target.exists()) {
				if (applyPdfMarks) {
					PdfMarker.mark(this.targetFile);
				}
				try {
					// The output name goes to the page as Base64 of its UTF-8 bytes; if encoding
					// fails, the plain name is sent.
					String encodedName = this.outputName;
					try {
						encodedName = Base64.encode(encodedName.getBytes("UTF-8"));
					}
					catch (Exception ex17) {
						Log.log("Error: " + ex17.getMessage());
					}
					// A custom print sends pdfLevel, printer, name and mode together. Otherwise a
					// non-zero mode sends an unknown print with the session's unknownId when one
					// is set. Failing that, it sends a plain download when pdfLevel is zero or
					// less, and a PSPDF download with the level when pdfLevel is positive.
					if (!session.customPrint) {
						if (this.printMode != 0) {
							if (session.unknownId.length() > 0) {
								session.connection.webSocket.send("W.downloadprintUNKNOWN(\"" + session.unknownId + "\", \"" + encodedName + "\");", false);
							}
							else if (pdfLevel <= 0) {
								// The script from PrintSession.downloadScript is used only for
								// Base64 output to a client not flagged legacy.
								if (session.base64Output && !session.connection.legacyClient) {
									session.connection.webSocket.send(PrintSession.downloadScript(encodedName), false);
								}
								else {
									session.connection.webSocket.send("W.downloadprintB64(\"" + encodedName + "\", 0);", false);
								}
							}
							else {
								session.connection.webSocket.send("W.downloadprintPSPDF(\"" + pdfLevel + "\", \"" + encodedName + "\");", false);
							}
						}
						else {
							// Mode zero reports an unknown print. The server's unknown print
							// protocol is Base64-encoded into the call unless the session
							// suppresses it or none is set.
							String protocol = "";
							if (!session.suppressUnknownProtocol && NSIOServer.unknownPrintProtocol.length() > 0) {
								try {
									protocol = Base64.encode(NSIOServer.unknownPrintProtocol.getBytes("UTF-8"));
								}
								catch (Exception ex18) {
									Log.log("Error: " + ex18.getMessage());
								}
							}
							session.connection.webSocket.send("W.downloadprintUNKNOWN(\"" + protocol + "\", \"" + encodedName + "\");", false);
						}
					}
					else {
						session.connection.webSocket.send("W.downloadprintCUSTOM(\"" + pdfLevel + "\", \"" + session.customPrinter + "\", \"" + encodedName + "\", \"" + this.printMode + "\");", false);
					}
				}
				catch (Exception ex19) {}
			}
			else {
				Log.log("Failed to store to file: " + this.targetFile);
			}
		}
		else {
			Log.log("Print file was not existing: " + this.sourceFile);
		}
		// Every path that reaches here removes the job from the session's list under jobLock. The
		// job is then left flagged as cancelled, with no process.
		try {
			synchronized (session.jobLock) {
				if (session.jobs != null) {
					session.jobs.remove(this);
				}
			}
		}
		catch (Exception ex20) {}
		this.cancelled = true;
		this.ps = null;
	}
}
