package com.selranex.socketjw;

import java.io.File;

import org.jalnelin.FilePermissions;

import com.Log;

/**
 * Restricts the configuration files beside the jar, and the temp and printer folders, to the
 * owner through FilePermissions.mainDirect. The web folder's cgi-bin follows when CGI rights
 * updates are on and the internal file server serves it (or a third web server may be updated).
 */
public final class AdminRightsTask implements Runnable {

	private static final String[] configFiles = { "settings.bin", "headers.bin", "balance.bin", "rdgp.bin",
			"rdplist.bin", "printer.bin", "tls.bin", "cert.jks", "cgi_req.bin", "runparams.bin", "dirpath.bin",
			"temp", "printer" };

	private final boolean autoPort;

	public AdminRightsTask(boolean autoPort) {
		this.autoPort = autoPort;
	}

	@Override
	public void run() {
		String base = NSIOServer.getBaseDirectory();
		for (String name : configFiles)
			restrict(base + name);
		if (NSIOServer.cgiRightsUpdate && (!autoPort || NSIOServer.thirdWebserverRightsUpdate))
			restrict(NSIOServer.getBaseDir() + NSIOServer.fileSeparator + NSIOServer.fallbackSubdir
					+ NSIOServer.cgiPath.replace('/', NSIOServer.fileSeparator.charAt(0)));
	}

	private static void restrict(String path) {
		if (!new File(path).exists())
			return;
		Object[] result = (Object[]) FilePermissions.mainDirect(new String[] { path });
		if ((Integer) result[0] == 1)
			Log.log("Set admin rights failed: " + path);
	}
}
