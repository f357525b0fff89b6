/*
 * Waits for a file written by other code to stop receiving signals for a timeout period, then
 * sends the client a Base64 payload as script over the attached session's WebSocket. setSourcePath
 * sets the paths, attach supplies the session, and signal wakes run's wait on the lock map, which
 * makes run wait again, so run proceeds only after a full quiet interval. In move mode the data
 * goes to a working copy that is renamed over the target at the end. run finishes by clearing the
 * running, appending and session state.
 */
package app.garrono;

import com.Log;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.RequestRouter;
import com.selranex.socketjw.WebSocketUtil;
import com.selranex.socketjw.codec.Base64;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class FileRefresher implements Runnable {
	public boolean moveFile;
	private boolean appending;
	private boolean running;
	/**
	 * Number of queued bytes per step before run lengthens its wait, set to 2^30 in the static
	 * block.
	 */
	private static int SIZE_STEP;
	public int retryCount;
	public int chunkCount;
	long totalLength;
	String sourcePath;
	String localPath;
	String mimeType;
	String header;
	boolean checked;
	DirStats owner;
	int counter;
	/**
	 * Used only as the monitor for wait and notifyAll between signal and run, and its entries are
	 * never read here.
	 */
	Map<String, String> lock;
	long bytesQueued;
	long bytesWritten;
	volatile boolean ready;
	/**
	 * Cleared before each wait in run, so if it is still false when the wait returns, the timeout
	 * passed without a signal.
	 */
	volatile boolean signaled;
	private GarronoChannel session;
	public String payload;
	public String baseUrl;
	
	public FileRefresher() {
		this.moveFile = false;
		this.appending = false;
		this.running = false;
		this.checked = false;
		this.lock = new HashMap<String, String>();
		this.bytesQueued = 0L;
		this.bytesWritten = 0L;
		this.ready = false;
		this.signaled = false;
		this.session = null;
		this.payload = "";
		this.baseUrl = "";
	}
	
	public final void setAppending(final boolean appending) {
		synchronized (this) {
			this.appending = appending;
		}
	}
	
	public final void setSourcePath(final String sourcePath) {
		this.sourcePath = sourcePath;
		if (this.moveFile) {
			// The unsynchronized check is a fast exit, and it is repeated under the monitor so
			// only one caller computes the working path while a run is active.
			if (this.running) {
				return;
			}
			synchronized (this) {
				if (this.running) {
					return;
				}
				this.running = true;
			}
			final String fileSeparator = NSIOServer.fileSeparator;
			// Collapses doubled slashes and backslashes, then turns both kinds into the platform
			// separator.
			String path = WebSocketUtil.replaceAll2(this.sourcePath, "//", "/");
			path = WebSocketUtil.replaceAll2(path, "\\\\", "\\");
			path = WebSocketUtil.replaceAll2(path, "\\", fileSeparator);
			final String normalizedPath = WebSocketUtil.replaceAll2(path, "/", fileSeparator);
			int lastIndex = -1;
			if ((lastIndex = normalizedPath.lastIndexOf(fileSeparator)) >= 0) {
				final String fileName = normalizedPath.substring(lastIndex + 1);
				final String parentPath = normalizedPath.substring(0, lastIndex);
				// For "/a/b/c.txt" the file name is "c.txt", the parent is "/a/b", and the working
				// path becomes "/a/c.txt" plus a tab id.
				if ((lastIndex = parentPath.lastIndexOf(fileSeparator)) >= 0) {
					// the working copy is placed one directory above the target
					final String upperDir = parentPath.substring(0, lastIndex + 1) + fileName;
					this.localPath = upperDir + RequestRouter.nextTabId();
				}
			}
			// With fewer than two separators the working copy is the target itself.
			if (this.localPath == null || this.localPath.length() <= 0) {
				this.localPath = normalizedPath;
			}
			return;
		}
		this.localPath = sourcePath;
	}
	
	final boolean isReady() {
		synchronized (this) {
			return this.ready;
		}
	}
	
	final void attach(final boolean ready, final GarronoChannel session) {
		synchronized (this) {
			this.session = session;
			this.ready = ready;
		}
	}
	
	public final void signal() {
		synchronized (this.lock) {
			this.signaled = true;
			try {
				this.lock.notifyAll();
			}
			catch (Exception ex) {}
		}
	}
	
	@Override
	public final void run() {
		// Starting as signaled makes the first pass wait before any check.
		this.signaled = true;
		byte mismatchCount = 0;
		final File localFile = new File(this.localPath);
		final File sourceFile = new File(this.sourcePath);
		int fileEventTimeout = NSIOServer.fileEventTimeout;
		int timeoutStep = 500;
		long sizeLimit = FileRefresher.SIZE_STEP;
		while (true) {
			if (this.signaled) {
				// wait longer for every further size step that was queued
				if (this.bytesQueued > sizeLimit) {
					sizeLimit += FileRefresher.SIZE_STEP;
					fileEventTimeout = NSIOServer.fileEventTimeout + 9500 + timeoutStep;
					timeoutStep += 500;
				}
				synchronized (this.lock) {
					this.signaled = false;
					try {
						this.lock.wait(fileEventTimeout);
					}
					catch (Exception ex) {}
					continue;
				}
			}
			try {
				if (this.session.connection == null || this.session.connection.webSocket == null) {
					break;
				}
				if (!localFile.exists()) {
					Log.log("File was not created!");
					break;
				}
				// Each of up to three mismatches triggers another wait, and after the third the
				// run ends at the check below.
				if (this.bytesWritten != this.bytesQueued && mismatchCount < 3) {
					Log.log("File size offset and length missmatch! " + this.bytesWritten + " != " + this.bytesQueued);
					++mismatchCount;
					synchronized (this.lock) {
						this.signaled = true;
						continue;
					}
				}
				long queued;
				// Snapshots and resets the counters under this monitor, and when not appending the
				// snapshot becomes zero so nothing is sent.
				synchronized (this) {
					queued = this.bytesQueued;
					this.bytesQueued = 0L;
					this.bytesWritten = 0L;
					if (!this.appending) {
						queued = 0L;
					}
				}
				if (queued == 0L || mismatchCount == 3) {
					Log.log("File was not fully written!");
					break;
				}
				boolean directStore = false;
				// Both the directStore and openOnClient checks use this snapshot, taken before the
				// suffix and prefix are added.
				final String payload = this.payload;
				if (payload.indexOf("/desktopdirectstore/") >= 0) {
					directStore = true;
				}
				if (directStore && !this.session.connection.legacyClient) {
					this.payload = this.payload + "{" + PrintSession.storeSuffix() + "}";
				}
				boolean openOnClient = false;
				if (!directStore || this.session.connection.legacyClient) {
					openOnClient = (payload.indexOf("/openonclient/") >= 0);
				}
				if (!NSIOServer.openOnClientEnabled) {
					openOnClient = false;
				}
				int lastIndex = this.baseUrl.lastIndexOf("/");
				int lastIndex2 = -1;
				if (lastIndex >= 0 && (lastIndex2 = this.baseUrl.substring(0, lastIndex).lastIndexOf("/")) >= 0) {
					this.baseUrl = this.baseUrl.substring(lastIndex2 + 1);
					this.payload = this.baseUrl + this.payload;
				}
				try {
					// If encoding throws, the payload stays unencoded and is still sent.
					this.payload = Base64.encode(this.payload.getBytes("UTF-8"));
				}
				catch (Exception ex) {
					Log.log("Error: " + ex.getMessage());
				}
				if (this.moveFile) {
					if (!localFile.exists()) {
						Log.log("File was not created!");
						break;
					}
					// Removes the existing target first so renameTo can put the working copy in
					// its place.
					if (sourceFile.exists() && sourceFile.compareTo(localFile) != 0) {
						sourceFile.delete();
					}
					localFile.renameTo(sourceFile);
				}
				if (directStore && !this.session.connection.legacyClient) {
					this.session.connection.webSocket.send(PrintSession.directStoreScript(this.payload), false);
				}
				else {
					this.session.connection.webSocket.send("W.NewFileRefresh(\"" + this.payload + "\", " + openOnClient + ");", false);
				}
			}
			catch (Exception ex2) {
				Log.log("Error: " + ex2.getMessage());
			}
			break;
		}
		synchronized (this) {
			// Runs under this monitor so setSourcePath can start a new run only after a leftover
			// working copy has been deleted.
			if (this.moveFile && localFile.exists() && localFile.compareTo(sourceFile) != 0) {
				localFile.delete();
			}
			this.running = false;
		}
		this.setAppending(false);
		this.attach(false, null);
	}
	
	static {
		FileRefresher.SIZE_STEP = 1073741824;
	}
}
