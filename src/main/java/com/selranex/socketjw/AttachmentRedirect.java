package com.selranex.socketjw;

/**
 * Channel attachment set while a forward switches back to the HTTP stack; it carries the
 * previous attachment, which RequestRouter puts back on the channel.
 */
public final class AttachmentRedirect {

	private final Object target;

	public AttachmentRedirect(Object target) {
		this.target = target;
	}

	public Object getTarget() {
		return target;
	}
}
