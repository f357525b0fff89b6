package com.selranex.socketjw;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import com.Log;

public class NSIOServer implements ServerLifecycle {
	public static String baseDir = "";
	public static volatile int activeCount = 0;
	public static String defaultCharset = "";
	public static String cgiPath = "/cgi-bin/";
	public static byte cgiBinBytes[] = {(byte) 'c', (byte) 'g', (byte) 'i', (byte) '-', (byte) 'b', (byte) 'i', (byte) 'n', (byte) '/'};
	public static String prefix = "";
	public static String fileSeparator;
	public static String tempDir;
	public static long startTime;
	public static String settingsPath;
	public static String configDir;

	// [0] = Java binary folder, [1] = Java launcher
	public static String javaLaunchPaths[];

	public static volatile int connectionCount;
	public volatile static boolean running;

	private static String defaultSecretB;
	private static String defaultSecretA;

	public static double javaVersion;
	public static boolean avoidServerVm;

	private static long idCounter;
	private static Object idLock;
	private static String hexDigits[];

	/**
	 * An empty configPath does nothing. Empty or null secrets fall back to the stored defaults,
	 * then to "secret". A failure to start the thread is ignored.
	 */
	public static void launchReconfigurator(String configPath, String argsLine, String newBaseDir, String socketWorkerA, String socketWorkerB) {
		if (configPath.length() <= 0)
			return;
		if (socketWorkerA == null || socketWorkerA.length() <= 0)
			socketWorkerA = NSIOServer.defaultSecretA;
		if (socketWorkerA.length() <= 0)
			socketWorkerA = "secret";
		if (socketWorkerB == null || socketWorkerB.length() <= 0)
			socketWorkerB = NSIOServer.defaultSecretB;
		if (socketWorkerB.length() <= 0)
			socketWorkerB = "secret";
		try {
			new Thread(new ConfigReloadTask(configPath, argsLine, newBaseDir, socketWorkerA, socketWorkerB), "maintainer@mail.example Reconfigurator thread").start();
		} catch (Throwable e) {
		}
	}

	// Bypass JCE restriction.
	private static void removeCryptoRestriction() {
		try {
			try {
				String val = System.getProperty("noJce256");
				if (val != null && val.toLowerCase().equals("yes"))
					return;
			} catch (Exception t) {
			}
			// Nothing is changed when keys over 128 bits are already allowed.
			if (Cipher.getMaxAllowedKeyLength("AES/ECB/NoPadding") > 128)
				return;
			final String text = "javax.crypto.";
			final Class<?> jceSecurity = Class.forName(text + "JceSec" + "urity");
			final Class<?> cryptoPermissions = Class.forName(text + "Crypt" + "oPermis" + "sions");
			final Class<?> cryptoAllPermission = Class.forName(text + "CryptoA" + "llPermi" + "ssion");

			Field jceSecurityRestricted1 = jceSecurity.getDeclaredField("isRestricted");
			jceSecurityRestricted1.setAccessible(true);
			Field jceSecurityRestricted2;
			(jceSecurityRestricted2 = Field.class.getDeclaredField("modifiers")).setAccessible(true);

			jceSecurityRestricted2.setInt(jceSecurityRestricted1, jceSecurityRestricted1.getModifiers() & 0xFFFFFFEF); // clear Modifier.FINAL

			jceSecurityRestricted1.set(null, Boolean.FALSE); // Sets isRestricted = false

			jceSecurityRestricted1 = jceSecurity.getDeclaredField("defaultPolicy");
			jceSecurityRestricted1.setAccessible(true);
			final PermissionCollection jceSecurityRestricted3 = (PermissionCollection) jceSecurityRestricted1.get(null); // Static

			// Emptying the default policy's permissions and adding the all-permission instance
			// lifts every cryptography limit. Any failure along the way is only logged.
			jceSecurityRestricted1 = cryptoPermissions.getDeclaredField("perms");
			jceSecurityRestricted1.setAccessible(true);
			((Map<?, ?>) jceSecurityRestricted1.get(jceSecurityRestricted3)).clear();
			jceSecurityRestricted1 = cryptoAllPermission.getDeclaredField("INSTANCE");
			jceSecurityRestricted1.setAccessible(true);
			jceSecurityRestricted3.add((Permission) jceSecurityRestricted1.get(null));

			return;
		} catch (Exception e) {
			Log.log("No remove cr: " + e.getMessage());
			return;
		}
	}

	/**
	 * Doubled separators are collapsed and then converted to the platform separator. An empty
	 * separator counts as "\". The loops repeat until none remain, so "C:/a///b" becomes "C:\a\b"
	 * on Windows.
	 */
	private static String normalizePath(String path) {
		String fs = NSIOServer.fileSeparator;
		if (fs.length() <= 0)
			fs = "\\";
		while (path.indexOf("//") >= 0)
			path = WebSocketUtil.replaceAll2(path, "//", "/");
		while (path.indexOf("\\\\") >= 0)
			path = WebSocketUtil.replaceAll2(path, "\\\\", "\\");
		if (fs.equals("\\")) {
			while (path.indexOf("/") >= 0)
				path = WebSocketUtil.replaceAll2(path, "/", fs);
		} else if (fs.equals("/")) {
			while (path.indexOf("\\") >= 0)
				path = WebSocketUtil.replaceAll2(path, "\\", fs);
		}
		return path;
	}

	/**
	 * Starts a second JVM running NSIOServerHelper with this JVM's options plus any missing ones,
	 * and returns true only if it was launched and showed no fatal error within about 500 ms. It
	 * runs once per session: childLaunchState is set before any check, so even an early false
	 * blocks later calls. javaLaunchPaths needs two slots and errMsgs at least one.
	 */
	private static boolean startChildProcess(final String prmStrg[], final String errMsgs[]) throws IOException {
		if (NSIOServerHelper.childLaunchState > 0) // Only one time per session
			return false;
		NSIOServerHelper.childLaunchState = 1;
		String str = System.getProperty("avoid_jwts_child");
		if (str != null && str.toLowerCase().equals("true"))
			return false;
		String fileSep = NSIOServer.fileSeparator;
		if (fileSep == null)
			fileSep = "\\";
		String javaHome = System.getProperty("java.home");
		if (javaHome == null)
			javaHome = "";
		String javaBin = "";
		if (javaHome.length() > 0) {
			File javaPath = new File(javaHome + fileSep + "bin");
			if (javaPath.exists()) {
				javaBin = javaHome + fileSep + "bin";
				javaHome = javaBin;
			}
		} else {
			String bootLibPath = System.getProperty("sun.boot.library.path");
			if (bootLibPath == null)
				bootLibPath = "";
			javaHome = bootLibPath;
			javaBin = bootLibPath;
		}
		NSIOServer.javaLaunchPaths[0] = javaHome;
		if (javaHome.length() <= 0)
			NSIOServer.javaLaunchPaths[1] = "java";
		else if ((new File(javaHome + fileSep + "HTML5service.exe")).exists())
			NSIOServer.javaLaunchPaths[1] = javaHome + fileSep + "HTML5service.exe";
		else if ((new File(javaHome + fileSep + "java.exe")).exists())
			NSIOServer.javaLaunchPaths[1] = javaHome + fileSep + "java.exe";
		else if ((new File(javaHome + fileSep + "java")).exists())
			NSIOServer.javaLaunchPaths[1] = javaHome + fileSep + "java";
		else
			return false;

		String javaPath = "\"" + NSIOServer.normalizePath(NSIOServer.javaLaunchPaths[1]) + "\"";
		ArrayList<String> jvmVars = new ArrayList<String>(2000);
		if (NSIOServer.avoidServerVm)
			str = "";
		else {
			str = System.getProperty("java.vm.name");
			if (str != null && str.toLowerCase().endsWith(" server vm"))
				str = "-server";
			else
				str = "";
		}
		jvmVars.add(javaPath);
		if (str.length() > 0) {
			jvmVars.add(str);
			javaPath += " " + str;
		}
		String prvJava = "";
		List<String> vmArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
		Iterator<String> vmArgEnum = vmArguments.iterator();
		// The --add-opens= and --add-exports= forms are rewritten to the two-argument form in
		// prvJava, so the checks below find a flag however the parent got it. For example
		// "--add-opens=java.base/java.nio=ALL-UNNAMED" becomes "--add-opens
		// java.base/java.nio=ALL-UNNAMED"; 12 and 14 are the lengths of the two prefixes.
		while (vmArgEnum.hasNext()) {
			String vmArg = vmArgEnum.next();
			if (vmArg.startsWith("-Duser.dir=")) {
				// user.dir is added again below from the current property, so the inherited copy
				// is dropped.
				continue;
			} else if (vmArg.startsWith("--add-opens=")) {
				prvJava += " --add-opens " + vmArg.substring(12);
				jvmVars.add("--add-opens");
				jvmVars.add(vmArg.substring(12));
			} else if (vmArg.startsWith("--add-exports=")) {
				prvJava += " --add-exports " + vmArg.substring(14);
				jvmVars.add("--add-exports");
				jvmVars.add(vmArg.substring(14));
			} else if (vmArg.indexOf(" ") >= 0) {
				vmArg = "\"" + vmArg + "\"";
				jvmVars.add(vmArg);
				prvJava += " " + vmArg;
			} else {
				if (javaVersion > 10) {
					if (vmArg.indexOf("-XX:+AggressiveOpts") >= 0)
						continue;
				}
				jvmVars.add(vmArg);
				prvJava += " " + vmArg;
			}
		}
		int reason = 0; // 0 = no reason to start a child process
		final String runParamsFname = NSIOServer.getBaseDirectory() + "runparams.bin";
		if ((new File(runParamsFname)).exists()) {
			str = WebSocketUtil.readFile(runParamsFname);
			// The file is first read plainly only to detect a BOM, then read again with the
			// matching decoder. Repeated BOMs are stripped until none is left.
			if (str.startsWith(WebSocketUtil.BOM_UTF8)) {
				str = WebSocketUtil.readFileUtf8(runParamsFname);
				while (str.startsWith(WebSocketUtil.BOM_UTF8)) // Probably encoded UTF8 bytes inside utf8 already
					str = str.substring(3);
				while (str.length() > 0 && str.charAt(0) == '\uFEFF')
					str = str.substring(1);
			} else if (str.startsWith(WebSocketUtil.BOM_UTF16)) {
				str = WebSocketUtil.readFileUtf16(runParamsFname);
				while (str.startsWith(WebSocketUtil.BOM_UTF16)) // Probably encoded UTF-16 bytes inside utf16 already
					str = str.substring(2);
			} else {
				// Without a BOM, leading characters outside printable ASCII (32 to 126) are
				// dropped.
				char c;
				while (str.length() > 0 && ((c = str.charAt(0)) < (char) 32 || c > (char) 126)) // Only ASCII
				str = str.substring(1);
			}
			while (str.startsWith(" "))
				str = str.substring(1);
			while (str.endsWith(" "))
				str = str.substring(0, str.length() - 1);
			// Any non-empty run-parameter file is by itself a reason to start a child.
			if (str.length() > 0) {
				prvJava += " " + str;
				reason++;
				// Tokens are split on single spaces, and a token holding a quote is joined with
				// the following ones up to the next token holding a quote. So -Dx="a b" -Xmx1g
				// gives -Dx="a b" and -Xmx1g. An unclosed quote joins everything to the end into
				// one argument.
				String strg[] = str.split(" ");
				for (int i = 0; i < strg.length; i++) {
					if (strg[i].indexOf("\"") >= 0) {
						// Join tokens up to the one holding the closing quote
						str = strg[i++];
						if (i == strg.length)
							jvmVars.add(str);
						while (i < strg.length) {
							if (strg[i].indexOf("\"") >= 0) {
								jvmVars.add(str + " " + strg[i]);
								break;
							}
							str = str + " " + strg[i];
							if (i + 1 == strg.length) {
								jvmVars.add(str);
								break;
							}
							i++;
						}
						continue;
					}
					jvmVars.add(strg[i]);
				}
			}
		}
		// On Java 9 and later, unless no_auto_jigsaw is "true", each of these eight flags missing
		// from the parent adds itself and counts as a reason. A parent started without them
		// therefore always relaunches as a child.
		if (javaVersion > 1.8 && ((str = System.getProperty("no_auto_jigsaw")) == null || !"true".equals(str))) {
			String addCmd = "";
			if (prvJava.indexOf("--add-opens java.prefs/java.util.prefs=ALL-UNNAMED") < 0) {
				addCmd += " --add-opens java.prefs/java.util.prefs=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-opens");
				jvmVars.add("java.prefs/java.util.prefs=ALL-UNNAMED");
			}
			if (prvJava.indexOf("--add-opens java.base/java.lang.reflect=ALL-UNNAMED") < 0) {
				addCmd += " --add-opens java.base/java.lang.reflect=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-opens");
				jvmVars.add("java.base/java.lang.reflect=ALL-UNNAMED");
			}
			if (prvJava.indexOf("--add-opens java.base/sun.security.ssl=ALL-UNNAMED") < 0) {
				addCmd += " --add-opens java.base/sun.security.ssl=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-opens");
				jvmVars.add("java.base/sun.security.ssl=ALL-UNNAMED");
			}
			if (prvJava.indexOf("--add-opens java.base/java.nio=ALL-UNNAMED") < 0) {
				addCmd += " --add-opens java.base/java.nio=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-opens");
				jvmVars.add("java.base/java.nio=ALL-UNNAMED");
			}
			if (prvJava.indexOf("--add-exports java.prefs/java.util.prefs=ALL-UNNAMED") < 0) {
				addCmd += " --add-exports java.prefs/java.util.prefs=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-exports");
				jvmVars.add("java.prefs/java.util.prefs=ALL-UNNAMED");
			}
			if (prvJava.indexOf("--add-exports java.base/java.lang.reflect=ALL-UNNAMED") < 0) {
				addCmd += " --add-exports java.base/java.lang.reflect=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-exports");
				jvmVars.add("java.base/java.lang.reflect=ALL-UNNAMED");
			}
			if (prvJava.indexOf("--add-exports java.base/sun.security.ssl=ALL-UNNAMED") < 0) {
				addCmd += " --add-exports java.base/sun.security.ssl=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-exports");
				jvmVars.add("java.base/sun.security.ssl=ALL-UNNAMED");
			}
			if (prvJava.indexOf("--add-exports java.base/java.nio=ALL-UNNAMED") < 0) {
				addCmd += " --add-exports java.base/java.nio=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-exports");
				jvmVars.add("java.base/java.nio=ALL-UNNAMED");
			}
			if (reason > 0)
				prvJava += addCmd;
		}
		// force_as_child=true starts a child even when nothing else calls for one.
		if (reason == 0 && (str = System.getProperty("force_as_child")) != null && str.toLowerCase().equals("true")) {
			reason = 1;
		}
		if (reason == 0)
			return false;
		if ((str = System.getProperty("java.class.path")) != null)
			str = "\"" + NSIOServer.normalizePath(str) + "\"";
		else
			str = "\"%~dp0httpwebs.jar\"";
		jvmVars.add("-cp");
		jvmVars.add(str);
		javaPath += " -cp " + str;

		if ((str = System.getProperty("user.dir")) != null)
			str = "\"-Duser.dir=" + NSIOServer.normalizePath(str) + "\"";
		else
			str = "";
		if (str.length() > 0) {
			jvmVars.add(str);
			javaPath += " " + str;
		}
		final String startClass = "com.selranex.socketjw.NSIOServerHelper";
		jvmVars.add(startClass);
		javaPath += " " + startClass;

		// Program arguments follow the main class, so the child receives prmStrg as its own
		// arguments.
		for (int i = 0; i < prmStrg.length; i++) {
			str = (prmStrg[0]).indexOf(" ") >= 0 ? ("\"" + prmStrg[i] + "\"") : prmStrg[i];
			jvmVars.add(str);
			javaPath += " " + str;
		}

		jvmVars.trimToSize();

		final String finalStrgs[] = (String[]) jvmVars.toArray(new String[jvmVars.size()]);
		System.gc();
		System.runFinalization();

		final Process child = Runtime.getRuntime().exec(finalStrgs);
		InputStream childOut = null;
		InputStream childErrOut = null;
		String childErrStrg = "";
		String childOutStrg = "";
		try {
			childOut = child.getInputStream();
			childErrOut = child.getErrorStream();
			Object objectLock;
			// Only what the child wrote in the first 500 ms is seen. Bytes become chars one at a
			// time, so non-ASCII output is not decoded. Later output is never checked, and the
			// child then counts as started.
			synchronized (objectLock = new Object()) {
				try {
					objectLock.wait(500);
				} catch (Exception t) {
				}
			}
			while (childErrOut.available() > 0) {
				try {
					childErrStrg += (char) childErrOut.read();
				} catch (Exception t) {
				}
			}
			if (childErrStrg.length() > 0) {
				while (childOut.available() > 0) {
					try {
						childOutStrg += (char) childOut.read();
					} catch (Exception t) {
					}
				}
			}
			childOut.close();
			childErrOut.close();
		} catch (Exception t) {
		}
		if (childErrStrg.length() > 0) { // Check if fatal exception
			// The child is killed and false returned if stderr says "fatal exception", or if
			// stderr had output and stdout had none. errMsgs[0] then holds stdout, a CRLF and
			// stderr.
			if (childErrStrg.indexOf("fatal exception") >= 0 || childOutStrg.length() <= 0) {
				if (childOutStrg.length() > 0)
					childOutStrg += "\r\n";
				errMsgs[0] = childOutStrg + childErrStrg;
				try {
					child.destroy();
				} catch (Exception t) {
				}
				return false;
			}
		}
		return true;
	}

	public static String generateId() {
		String id;
		try {
			id = UUID.randomUUID().toString();
			id = id.replaceAll("\\-", "");
		} catch (Exception e) {
			id = "";
		}
		while (id.endsWith(" "))
			id = id.substring(0, id.length() - 1);
		// A working UUID gives 32 hex characters, so this branch runs only when UUID generation
		// failed. hexDigits must hold 16 entries.
		if (id.length() < 10) {
			// Fall back to random hex digits
			try {
				StringBuilder idBuilder = new StringBuilder(id);
				for (int i = 0; i < 32; i++) {
					int rand = (int) (Math.random() * 16);
					idBuilder.append(hexDigits[rand]);
				}
				id = idBuilder.toString();
			} catch (Exception t) {
				// The counter is raised under idLock so concurrent callers get distinct values.
				synchronized (idLock) {
					idCounter++;
					id = idCounter + "";
				}
			}
		}
		return id;
	}

	protected static int generateIdHash() {
		String id;
		try {
			id = UUID.randomUUID().toString();
			id = id.replaceAll("\\-", "");
		} catch (Exception e) {
			id = "";
		}
		while (id.endsWith(" "))
			id = id.substring(0, id.length() - 1);
		if (id.length() < 10) {
			// Fall back to random hex digits
			try {
				StringBuilder idBuilder = new StringBuilder(id);
				for (int i = 0; i < 32; i++) {
					int rand = (int) (Math.random() * 16);
					idBuilder.append(hexDigits[rand]);
				}
				id = idBuilder.toString();
			} catch (Exception t) {
				synchronized (idLock) {
					idCounter++;
					id = idCounter + "";
				}
			}
		}
		// A UUID hex string rarely parses as an int, so the result is usually the sum of its
		// character codes. For 32 hex digits that is between 1536 (all '0', 32*48) and 3264 (all
		// 'f', 32*102). When the counter fallback is taken, the counter value itself is returned.
		int hashReturn = 0;
		try {
			hashReturn = Integer.parseInt(id);
		} catch (Exception t) {
			hashReturn = 0;
			for (int i = 0; i < id.length(); i++)
				hashReturn += (int) id.charAt(i);
		}
		return hashReturn;
	}

	/**
	 * Prefers baseDir + "temp", which is emptied on every start. A plain file with that name is
	 * deleted so the folder can be created.
	 */
	static private void initTempDir(){
		File tempDirFile = new File(NSIOServer.getBaseDirectory() + "temp");
		try {
			if (!tempDirFile.exists() || tempDirFile.isFile()) {
				if (tempDirFile.isFile())
					tempDirFile.delete();
				if (!NSIOServer.ensureDirectory(tempDirFile.getAbsolutePath())){
					tempDirFile = null;
				}
			}
		} catch (Exception t) {
			tempDirFile = null;
		}
		try {
			if (tempDirFile != null)
				ActiveChannel.cleanDirectory(tempDirFile, false);
		} catch (Exception tt) {}
		// The system property "avoidTmpDirSet" set to "yes" keeps java.io.tmpdir as it is
		try {
			String result;
			if ((result = System.getProperty("avoidTmpDirSet")) != null &&
					result.length() > 0 && result.equals("yes")){
				tempDir = System.getProperty("java.io.tmpdir");
				while (tempDir.endsWith(NSIOServer.fileSeparator) ||
						tempDir.endsWith("\\") || tempDir.endsWith("/")){
					tempDir = tempDir.substring(0, tempDir.length() - 1);
				}
				return;
			}
		} catch (Exception t) {}
		
		//set temp directory
		try {
			// Paths starting with "\\" (network shares) are never used as tempDir. The fallback
			// order is java.io.tmpdir, then windir or SystemRoot plus "Temp", then
			// C:\Windows\Temp.
			if (tempDirFile != null && ! tempDirFile.getAbsolutePath().startsWith("\\\\")){
				tempDir = tempDirFile.getAbsolutePath();
			}
			else {
				String result = System.getProperty("java.io.tmpdir");
				if (result != null && result.length() > 0)
		            tempDir=result;
				else
					tempDir = null;
			}
		} catch (Exception throwable) {
			tempDir = null;
		}
		
		if (tempDir == null || tempDir.length() <= 0 || tempDir.startsWith("\\\\")) {
			String result = "";
			try {
				if ((result = System.getenv("windir")) == null || result.length() <= 0)
					result = System.getenv("SystemRoot");
				if (result != null && result.length() > 0)
					result = result + NSIOServer.fileSeparator + "Temp";
				else
					result = "";
			} catch (Exception t) {
				result = "";
			}
			if (result == null || result.length() <= 0)
				result = "C:\\Windows\\Temp";
			tempDir=result;
		}
		// Trailing separators are trimmed so later code can append one.
		while (tempDir.endsWith(NSIOServer.fileSeparator) || tempDir.endsWith("\\") || tempDir.endsWith("/")){
			tempDir = tempDir.substring(0, tempDir.length() - 1);
		}
		tempDirFile = new File(tempDir);
		try {
			if (!tempDirFile.exists() || tempDirFile.isFile()) {
				if (tempDirFile.isFile())
					tempDirFile.delete();
				NSIOServer.ensureDirectory(tempDirFile.getAbsolutePath());
			}
		} catch (Exception t) {}
		try {
			// java.io.tmpdir is changed only when the chosen folder really exists as a directory.
			if (tempDirFile.exists() && ! tempDirFile.isFile())
			    System.setProperty("java.io.tmpdir", tempDir);
		} catch (Exception t){}
	}

}
