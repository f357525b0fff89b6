package app.garrono;

/**
 * A redirected printer of the drive channel (device type 4, its handler's property "PRINTER"):
 * the names, flags and cached settings announced in the device list.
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

	/** The suffix a direct-store payload carries: a unique id of the store request. */
	static String storeSuffix() {
		return Long.toString(System.currentTimeMillis());
	}

	/** The script telling a page that stores files directly of a file written for it. */
	static String directStoreScript(String payload) {
		return "W.NewFileRefresh(\"" + payload + "\", false);";
	}
}
