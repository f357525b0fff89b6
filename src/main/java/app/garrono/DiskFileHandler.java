package app.garrono;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import app.mcs.PacketReader;
import app.mcs.PacketWriter;

/**
 * The information requests of the drive channel on a device's open file (MS-RDPEFS / MS-FSCC
 * structures): query and set information, query volume information, query directory (one entry
 * per request, from the listing the first request's pattern made) and change notification.
 * Each writes its answer's buffer to out and returns the NTSTATUS.
 */
final class DiskFileHandler {
	private static final int STATUS_INVALID_PARAMETER = 0xC000000D;
	private static final int STATUS_NO_MORE_FILES = 0x80000006;
	private static final int STATUS_NOT_SUPPORTED = 0xC00000BB;
	private static final int STATUS_DIRECTORY_NOT_EMPTY = 0xC0000101;
	private static final int STATUS_PENDING = 259;

	private DiskFileHandler() {
	}

	private static long fileTime(long millis) {
		return (millis + 11644473600000L) * 10000L;
	}

	private static int attributes(File f) {
		return f.isDirectory() ? 0x10 : (f.canWrite() ? 0x80 : 0x01);
	}

	private static void writeLong(PacketWriter out, long v) {
		out.writeInt((int) v);
		out.writeInt((int) (v >>> 32));
	}

	private static void writeTimes(PacketWriter out, File f) {
		long t = fileTime(f.lastModified());
		for (int i = 0; i < 4; i++)
			writeLong(out, t);
	}

	private static void writeName(PacketWriter out, byte[] name) {
		out.copyFrom(name, 0, out.getPosition(), name.length);
		out.skip(name.length);
	}

	/** FileBasicInformation 4, FileStandardInformation 5, FileAttributeTagInformation 35. */
	static int queryInformation(int fileId, int infoClass, PacketWriter out, GarronoChannel channel, FileSystemHandler device) {
		File f = device.path(fileId);
		if (f == null)
			return FileSystemHandler.STATUS_INVALID_HANDLE;
		switch (infoClass) {
		case 4:
			writeTimes(out, f);
			out.writeInt(attributes(f));
			return 0;
		case 5:
			writeLong(out, f.length());
			writeLong(out, f.length());
			out.writeInt(1);
			out.writeByte(0);
			out.writeByte(f.isDirectory() ? 1 : 0);
			return 0;
		case 35:
			out.writeInt(attributes(f));
			out.writeInt(0);
			return 0;
		default:
			return STATUS_NOT_SUPPORTED;
		}
	}

	/**
	 * The set buffer (after its length and 24 bytes of padding) of FileBasicInformation 4 (the
	 * last write time), FileRenameInformation 10, FileDispositionInformation 13 (delete on
	 * close), FileEndOfFileInformation 19 or FileAllocationInformation 20.
	 */
	static int setFileInfo(int fileId, int infoClass, PacketReader in, GarronoChannel channel, FileSystemHandler device) throws IOException {
		FileRefresher record = device.file(fileId);
		if (record == null)
			return FileSystemHandler.STATUS_INVALID_HANDLE;
		File f = new File(record.sourcePath);
		int length = in.readInt();
		in.skip(24);
		switch (infoClass) {
		case 4:
			in.skip(16);
			long written = in.readLong();
			if (written > 0)
				f.setLastModified(written / 10000L - 11644473600000L);
			return 0;
		case 10:
			boolean replace = in.readByte() != 0;
			in.skip(1);
			int nameLength = in.readInt();
			byte[] name = new byte[nameLength];
			in.copyBytes(name, 0, in.getPosition(), nameLength);
			File target = device.resolve(new String(name, StandardCharsets.UTF_16LE).replace("\0", ""));
			if (target == null)
				return FileSystemHandler.STATUS_ACCESS_DENIED;
			if (target.exists() && !replace)
				return FileSystemHandler.STATUS_OBJECT_NAME_COLLISION;
			if (target.exists() && !target.delete())
				return FileSystemHandler.STATUS_ACCESS_DENIED;
			if (!f.renameTo(target))
				return FileSystemHandler.STATUS_ACCESS_DENIED;
			record.setSourcePath(target.getPath());
			return 0;
		case 13:
			boolean delete = length == 0 || in.readByte() != 0;
			String[] children = f.list();
			if (delete && children != null && children.length > 0)
				return STATUS_DIRECTORY_NOT_EMPTY;
			device.setDeleteOnClose(fileId, delete);
			return 0;
		case 19:
			long size = in.readLong();
			try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
				r.setLength(size);
			}
			return 0;
		case 20:
			return 0;
		default:
			return STATUS_NOT_SUPPORTED;
		}
	}

	/**
	 * FileFsVolumeInformation 1, FileFsSizeInformation 3, FileFsDeviceInformation 4,
	 * FileFsAttributeInformation 5, FileFsFullSizeInformation 7 of the device's folder.
	 */
	static int queryVolumeInformation(int fileId, int infoClass, PacketWriter out, GarronoChannel channel, FileSystemHandler device) {
		if (device.file(fileId) == null)
			return FileSystemHandler.STATUS_INVALID_HANDLE;
		File root = device.folder;
		long unit = 4096;
		switch (infoClass) {
		case 1:
			byte[] label = new String(device.dosName, StandardCharsets.US_ASCII).trim().getBytes(StandardCharsets.UTF_16LE);
			writeLong(out, fileTime(root.lastModified()));
			out.writeInt(root.getPath().hashCode());
			out.writeInt(label.length);
			out.writeByte(0);
			writeName(out, label);
			return 0;
		case 3:
			writeLong(out, root.getTotalSpace() / unit);
			writeLong(out, root.getUsableSpace() / unit);
			out.writeInt(8);
			out.writeInt(512);
			return 0;
		case 4:
			out.writeInt(7); // FILE_DEVICE_DISK
			out.writeInt(0);
			return 0;
		case 5:
			byte[] fs = "NTFS".getBytes(StandardCharsets.UTF_16LE);
			out.writeInt(0x00000003); // case sensitive and case preserved names
			out.writeInt(255);
			out.writeInt(fs.length);
			writeName(out, fs);
			return 0;
		case 7:
			writeLong(out, root.getTotalSpace() / unit);
			writeLong(out, root.getUsableSpace() / unit);
			writeLong(out, root.getFreeSpace() / unit);
			out.writeInt(8);
			out.writeInt(512);
			return 0;
		default:
			return STATUS_NOT_SUPPORTED;
		}
	}

	/**
	 * The next entry of the open directory's listing, as FileDirectoryInformation 1,
	 * FileFullDirectoryInformation 2, FileBothDirectoryInformation 3 or FileNamesInformation 12.
	 * A request with a path ("\dir\*.txt") starts a new listing of the entries matching its last
	 * part (* and ? wildcards, any case).
	 */
	static int queryDirectory(int fileId, int infoClass, String path, PacketWriter out, GarronoChannel channel, FileSystemHandler device) {
		FileRefresher record = device.file(fileId);
		if (record == null)
			return FileSystemHandler.STATUS_INVALID_HANDLE;
		if (infoClass != 1 && infoClass != 2 && infoClass != 3 && infoClass != 12)
			return STATUS_INVALID_PARAMETER;
		if (path.length() > 0) {
			int cut = path.lastIndexOf('\\');
			File dir = device.resolve(path.substring(0, cut + 1));
			if (dir == null)
				return FileSystemHandler.STATUS_ACCESS_DENIED;
			Pattern pattern = Pattern.compile(Pattern.quote(path.substring(cut + 1)).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"),
					Pattern.CASE_INSENSITIVE);
			List<File> matching = new ArrayList<File>();
			File[] all = dir.listFiles();
			if (all != null) {
				Arrays.sort(all);
				for (File f : all)
					if (pattern.matcher(f.getName()).matches())
						matching.add(f);
			}
			record.owner = new DirStats();
			record.owner.entries = matching.toArray(new File[0]);
		}
		DirStats listing = record.owner;
		if (listing == null || listing.next >= listing.entries.length)
			return path.length() > 0 ? FileSystemHandler.STATUS_NO_SUCH_FILE : STATUS_NO_MORE_FILES;
		File f = listing.entries[listing.next++];
		byte[] name = f.getName().getBytes(StandardCharsets.UTF_16LE);
		out.writeInt(0); // next entry offset
		out.writeInt(0); // file index
		if (infoClass == 12) {
			out.writeInt(name.length);
			writeName(out, name);
			return 0;
		}
		writeTimes(out, f);
		writeLong(out, f.isDirectory() ? 0 : f.length());
		writeLong(out, f.isDirectory() ? 0 : (f.length() + 4095) / 4096 * 4096);
		out.writeInt(attributes(f));
		out.writeInt(name.length);
		if (infoClass >= 2)
			out.writeInt(0); // EA size
		if (infoClass == 3) {
			for (int i = 0; i < 26; i++)
				out.writeByte(0); // no short name
		}
		writeName(out, name);
		return 0;
	}

	/** A change notification request stays pending: changes are not watched. */
	static int applyOptions(int fileId, int length, GarronoChannel channel, FileSystemHandler device) {
		return STATUS_PENDING;
	}
}
