package app.garrono;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.Log;

/**
 * A device of the drive channel: a folder of the gateway announced as a drive (type 8), or a
 * printer (type 4, whose jobs its PrintSession takes); a drive's
 * open files by file id (each a FileRefresher that tells the browser of a file the server wrote,
 * once it is closed), and create, read, write and close on them. Paths the server names are
 * relative to the folder; a path that leaves it is refused.
 */
public final class FileSystemHandler {
	static final int STATUS_ACCESS_DENIED = 0xC0000022;
	static final int STATUS_INVALID_HANDLE = 0xC0000008;
	static final int STATUS_NO_SUCH_FILE = 0xC000000F;
	static final int STATUS_OBJECT_NAME_COLLISION = 0xC0000035;
	static final int STATUS_NOT_A_DIRECTORY = 0xC0000103;
	static final int STATUS_FILE_IS_A_DIRECTORY = 0xC00000BA;
	static final int STATUS_UNSUCCESSFUL = 0xC0000001;

	public int deviceType;
	/** The DOS name of the device, 8 bytes of ASCII, zero-padded. */
	public byte[] dosName = new byte[8];
	public final Map<String, Object> properties = new HashMap<String, Object>();
	final File folder;
	final GarronoChannel channel;
	private final Map<String, FileRefresher> files = new HashMap<String, FileRefresher>();
	private final Set<String> deleteOnClose = new HashSet<String>();
	private int nextId = 1;

	public FileSystemHandler(int deviceType, String dosName, String folder, GarronoChannel channel) {
		this.deviceType = deviceType;
		byte[] name = dosName.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(name, 0, this.dosName, 0, Math.min(7, name.length));
		this.folder = new File(folder);
		this.folder.mkdirs(); // the launcher makes the shared folder, not an RDP user's own
		this.channel = channel;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public synchronized Map<String, FileRefresher> getFiles() {
		return files;
	}

	/** The file of a path the server named (backslashes, leading one optional), or null when it leaves the folder. */
	File resolve(String path) {
		try {
			String base = folder.getCanonicalPath();
			File file = new File(folder, path.replace('\\', '/')).getCanonicalFile();
			return (file.getPath().equals(base) || file.getPath().startsWith(base + File.separator)) ? file : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** The open file's record, or null. */
	synchronized FileRefresher file(int fileId) {
		return files.get("" + fileId);
	}

	/** The open file's path, or null. */
	File path(int fileId) {
		FileRefresher f = file(fileId);
		return f == null ? null : new File(f.sourcePath);
	}

	synchronized void setDeleteOnClose(int fileId, boolean delete) {
		if (delete)
			deleteOnClose.add("" + fileId);
		else
			deleteOnClose.remove("" + fileId);
	}

	/**
	 * Opens or creates a file or directory: createDisposition is FILE_SUPERSEDE 0, OPEN 1, CREATE
	 * 2, OPEN_IF 3, OVERWRITE 4 or OVERWRITE_IF 5; createOptions FILE_DIRECTORY_FILE 1,
	 * FILE_NON_DIRECTORY_FILE 0x40, FILE_DELETE_ON_CLOSE 0x1000. The new file id goes to result[0].
	 */
	public int create(int deviceId, int desiredAccess, int createDisposition, int createOptions, int[] result, String fileName) {
		if (deviceType == 4)
			return ((PrintSession) properties.get("PRINTER")).create(result);
		File file = resolve(fileName);
		if (file == null) {
			Log.log("Drive path outside the folder refused: " + fileName);
			return STATUS_ACCESS_DENIED;
		}
		boolean exists = file.exists();
		boolean directory = (createOptions & 1) != 0;
		if (exists && directory && !file.isDirectory())
			return STATUS_NOT_A_DIRECTORY;
		if (exists && (createOptions & 0x40) != 0 && file.isDirectory())
			return STATUS_FILE_IS_A_DIRECTORY;
		if (exists && createDisposition == 2)
			return STATUS_OBJECT_NAME_COLLISION;
		if (!exists && (createDisposition == 1 || createDisposition == 4))
			return STATUS_NO_SUCH_FILE;
		try {
			if (!exists && directory) {
				if (!file.mkdir())
					return STATUS_ACCESS_DENIED;
			} else if (!exists || (!file.isDirectory() && (createDisposition == 0 || createDisposition == 4 || createDisposition == 5))) {
				try (RandomAccessFile f = new RandomAccessFile(file, "rw")) { f.setLength(0); }
			}
		} catch (IOException e) {
			return STATUS_ACCESS_DENIED;
		}
		FileRefresher record = new FileRefresher();
		record.retryCount = deviceId;
		record.setSourcePath(file.getPath());
		synchronized (this) {
			int id = nextId++;
			files.put("" + id, record);
			result[0] = id;
			if ((createOptions & 0x1000) != 0)
				deleteOnClose.add("" + id);
		}
		return 0;
	}

	/**
	 * Closes a file: a file marked for deletion is deleted, and the browser is told of a file the
	 * server wrote (FileRefresher, W.NewFileRefresh with its path under the folder's name).
	 */
	public int close(int fileId) {
		if (deviceType == 4)
			return ((PrintSession) properties.get("PRINTER")).close();
		FileRefresher record;
		boolean delete;
		synchronized (this) {
			record = files.remove("" + fileId);
			delete = deleteOnClose.remove("" + fileId);
		}
		if (record == null)
			return STATUS_INVALID_HANDLE;
		File file = new File(record.sourcePath);
		if (delete) {
			if (!file.delete())
				return STATUS_ACCESS_DENIED;
		} else if (record.bytesQueued > 0 && channel != null) {
			String base = folder.getPath().replace('\\', '/');
			record.baseUrl = base + "/";
			String root;
			try {
				root = folder.getCanonicalPath().replace('\\', '/');
			} catch (IOException e) {
				root = base;
			}
			record.payload = file.getPath().replace('\\', '/').substring(root.length() + 1);
			record.attach(true, channel);
			new Thread(record, "drive file refresh").start();
		}
		return 0;
	}

	/** length, cut to the bytes the file holds from offset on (0 for an unknown handle). */
	public int readable(int fileId, int length, long offset) {
		File file = path(fileId);
		return file == null ? 0 : (int) Math.max(0, Math.min(length, file.length() - offset));
	}

	public int read(int fileId, byte[] data, int length, long offset, int[] result) {
		File file = path(fileId);
		result[0] = 0;
		if (file == null)
			return STATUS_INVALID_HANDLE;
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			f.seek(offset);
			int n = f.read(data, 0, length);
			result[0] = Math.max(n, 0);
			return 0;
		} catch (IOException e) {
			return STATUS_UNSUCCESSFUL;
		}
	}

	public int write(int fileId, byte[] data, int length, long offset, int[] result) {
		if (deviceType == 4)
			return ((PrintSession) properties.get("PRINTER")).write(data, length, offset, result);
		FileRefresher record = file(fileId);
		result[0] = 0;
		if (record == null)
			return STATUS_INVALID_HANDLE;
		try (RandomAccessFile f = new RandomAccessFile(record.sourcePath, "rw")) {
			f.seek(offset);
			f.write(data, 0, length);
		} catch (IOException e) {
			return STATUS_ACCESS_DENIED;
		}
		synchronized (record) {
			record.bytesQueued += length;
			record.bytesWritten += length;
		}
		record.setAppending(true);
		result[0] = length;
		return 0;
	}

	/** Drops the open files (the channel restarts). */
	public synchronized void reset() {
		files.clear();
		deleteOnClose.clear();
	}

	public void dispose() {
		reset();
	}
}
