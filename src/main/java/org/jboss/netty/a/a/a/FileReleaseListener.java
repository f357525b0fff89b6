package org.jboss.netty.a.a.a;

import java.io.RandomAccessFile;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.DefaultFileRegion;

/**
 * Releases the file of one transfer (its region and/or the open file) when the write completes,
 * or earlier through close(); whichever comes first releases it, once.
 */
final class FileReleaseListener implements ChannelFutureListener {

	private DefaultFileRegion region = null;
	private RandomAccessFile file = null;
	private volatile boolean closed = false;

	FileReleaseListener(DefaultFileRegion region, RandomAccessFile file) {
		this.region = region;
		this.file = file;
	}

	FileReleaseListener(RandomAccessFile file) {
		this.file = file;
	}

	@Override
	public final void operationComplete(ChannelFuture future) {
		close();
	}

	final void close() {
		DefaultFileRegion region;
		RandomAccessFile file;
		synchronized (this) {
			if (this.closed) {
				return;
			}
			this.closed = true;
			region = this.region;
			file = this.file;
			this.region = null;
			this.file = null;
		}
		if (region != null) {
			try {
				region.releaseExternalResources();
			} catch (Exception ign) {
			}
		}
		if (file != null) {
			try {
				file.close();
			} catch (Exception ign) {
			}
		}
	}
}
