package rdp.channel.display;

/**
 * One monitor of a display-control monitor layout PDU (DISPLAYCONTROL_MONITOR_LAYOUT): flags,
 * position, size, physical size, orientation and the scale factors, in that order.
 */
public final class MonitorLayout {
	public int flags;
	public int left;
	public int top;
	public int width;
	public int height;
	public int physicalWidth;
	public int physicalHeight;
	public int orientation;
	public int desktopScaleFactor;
	public int deviceScaleFactor;

	public MonitorLayout(int flags, int left, int top, int width, int height, int physicalWidth, int physicalHeight, int orientation,
			int desktopScaleFactor, int deviceScaleFactor) {
		this.flags = flags;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.physicalWidth = physicalWidth;
		this.physicalHeight = physicalHeight;
		this.orientation = orientation;
		this.desktopScaleFactor = desktopScaleFactor;
		this.deviceScaleFactor = deviceScaleFactor;
	}
}
