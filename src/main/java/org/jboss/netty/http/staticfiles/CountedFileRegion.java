package org.jboss.netty.http.staticfiles;

import com.selranex.socketjw.BackpressureHandler;
import com.selranex.socketjw.DirectThrottleHandler;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

import org.jboss.netty.channel.DefaultFileRegion;
import org.jboss.netty.channel.FileRegion;

/**
 * Wraps a file region on its way to the socket and adds every transferred byte count to the
 * BackpressureHandler's pending bytes, which the write completion for the same bytes releases.
 */
public final class CountedFileRegion implements FileRegion {

	private final DefaultFileRegion region;
	private final BackpressureHandler handler;

	public CountedFileRegion(DefaultFileRegion region, BackpressureHandler handler) {
		this.region = region;
		this.handler = handler;
	}

	private DirectThrottleHandler throttle = null;

	/** The same for a DirectThrottleHandler, whose writeBytes counts the transfers. */
	public CountedFileRegion(DefaultFileRegion region, DirectThrottleHandler throttle) {
		this(region, (BackpressureHandler) null);
		this.throttle = throttle;
	}

	@Override
	public final long getPosition() {
		return this.region.getPosition();
	}

	@Override
	public final long getCount() {
		return this.region.getCount();
	}

	@Override
	public final long transferTo(WritableByteChannel target, long position) throws IOException {
		long transferred = this.region.transferTo(target, position);
		if (transferred > 0) {
			if (this.throttle != null) this.throttle.writeBytes(transferred); else this.handler.addPending(transferred);
		}
		return transferred;
	}

	@Override
	public final void releaseExternalResources() {
		this.region.releaseExternalResources();
	}
}
