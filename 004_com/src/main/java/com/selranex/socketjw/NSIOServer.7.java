package com.selranex.socketjw;
import com.Log;
import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class NSIOServer implements ServerLifecycle {

	public static String defaultCharset = "";
	public static volatile int activeCount = 0;
	public static String serverInfo = "";
	public static String cgiPath = "/cgi-bin/";
	public static final Object keyLock = new Object();
	public static final Object printerLock;
	public static String fileSeparator;
	public static String pcl6Path;
	public static String baseDir;
	public static long elapsedTime;
	public static long cleanIntervalMillis;
	public static String xpsPath;
	public static volatile String lastStatus;
	public static volatile boolean running;
	public static volatile boolean fileAccessDisabled;
	protected static volatile boolean stopRequested;
	public static String jobSeparator;
	public static String cgiHost;
	public static int cgiPort;

	/**
	 * Builds the cgi routing table keyed by "localhost/~~name". Each entry holds the target host,
	 * an int pair {port, rank} and, for exe forwarding, the byte patterns to rewrite.
	 * Entries come from the "cgi_balance" system property and from the lines of cgi_req.bin.
	 */
	static ConcurrentHashMap<String, Object[]> loadCgiBalanceMap() {
		ConcurrentHashMap<String, Object[]> map = new ConcurrentHashMap<>();
		String host = NSIOServer.cgiHost;
		int port = NSIOServer.cgiPort;
		String directBalance = "";
		try {
			String property = System.getProperty("cgi_balance");
			if (property != null && property.length() > 0) {
				// Surrounding slashes and "~~" are removed, so "/~~name/" and "name" both give the
				// key "localhost/~~name".
				while (property.startsWith("/") || property.startsWith("\\")) {
					property = property.substring(1);
				}
				while (property.endsWith("/") || property.endsWith("\\")) {
					property = property.substring(0, property.length() - 1);
				}
				while (property.startsWith("~~")) {
					property = property.substring(2);
				}
				if (property.length() > 0) {
					Object[] entry = new Object[2];
					entry[0] = host;
					int[] ports = new int[2];
					ports[0] = port;
					ports[1] = -1;
					entry[1] = ports;
					directBalance = property;
					map.put("localhost/~~" + property, entry);
					if (map.get("localhost/~~" + property) != null) {
						Log.log("Internal cgi webserver direct balanced via: /~~" + property
								+ " >> " + host + ":" + port);
					}
				}
			}
		} catch (Exception e) {}
		// After a UTF-8 or UTF-16 BOM the file is read again with that encoding and the BOM is
		// removed. Otherwise, leading characters outside printable ASCII are stripped.
		String content = TextUtil.readRaw(getBaseDirectory() + "cgi_req.bin");
		if (content.startsWith(TextUtil.utf8Bom)) {
			content = TextUtil.readUtf8(getBaseDirectory() + "cgi_req.bin");
			while (content.startsWith(TextUtil.utf8Bom)) {
				content = content.substring(3);
			}
			while (content.length() > 0 && content.charAt(0) == '\ufeff') {
				content = content.substring(1);
			}
		} else if (content.startsWith(TextUtil.utf16Bom)) {
			content = TextUtil.readUtf16(getBaseDirectory() + "cgi_req.bin");
			while (content.startsWith(TextUtil.utf16Bom)) {
				content = content.substring(2);
			}
		} else {
			char first;
			while (content.length() > 0 && ((first = content.charAt(0)) < ' ' || first > '~')) {
				content = content.substring(1);
			}
		}
		if (content.length() > 0) {
			try {
				// CR becomes LF and doubled LFs collapse, so CRLF counts as one break. Any empty
				// lines left over are skipped below.
				String[] lines = TextUtil.split(TextUtil.replace(TextUtil.replace(content, "\r", "\n"), "\n\n", "\n"), '\n');
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					if (line != null && line.length() > 0) {
						int linePort = 0;
						int indexOf = line.indexOf("/~~");
						while (line.endsWith("\"") || line.endsWith("'") || line.endsWith("/") || line.endsWith("\\")
								|| line.endsWith(" ")) {
							line = line.substring(0, line.length() - 1);
						}
						if (indexOf >= 0 && line.endsWith(" CGI_BALANCE")) {
							// "/~~name=host:port CGI_BALANCE" routes a path to an external webserver
							String path = line.substring(indexOf, line.length() - 12);
							while (path.endsWith("\"") || path.endsWith("'") || path.endsWith("/") || path.endsWith("\\")
									|| path.endsWith(" ")) {
								path = path.substring(0, path.length() - 1);
							}
							while (path.startsWith(" ") || path.startsWith("\"") || path.startsWith("'") || path.startsWith("/")
									|| path.startsWith("\\")) {
								path = path.substring(1);
							}
							while (path.startsWith("~~")) {
								path = path.substring(2);
							}
							// Balance lines rank -5, or -20 when the name ends in "@". Exe lines
							// do the reverse, -30 or -10 with "@". The direct property entry ranks
							// -1.
							int rank = -5;
							if (path.endsWith("@")) {
								rank = -20;
								path = path.substring(0, path.length() - 1);
							}
							if (path.length() > 0) {
								int eq = path.lastIndexOf("=");
								// A line with no name before "=", such as "/~~8081", becomes
								// "cgi-bin=8081". A host part without a colon is read as a port on
								// 127.0.0.1.
								if (eq <= 0) {
									path = "cgi-bin=" + path;
									eq = path.indexOf("=");
								}
								if (eq > 0) {
									host = path.substring(eq + 1);
									path = path.substring(0, eq);
									if (host.length() > 0 && path.length() > 0) {
										int colon = host.lastIndexOf(":");
										String portText;
										if (colon >= 0) {
											portText = host.substring(colon + 1);
											host = host.substring(0, colon);
											if (host.length() <= 0) {
												host = "127.0.0.1";
											}
										} else {
											portText = host;
											host = "127.0.0.1";
										}
										if (portText.length() > 0) {
											try {
												linePort = Integer.parseInt(portText);
												// A port outside 1..65535 or one that is not a
												// number is reset to 0, and then the line adds no
												// entry.
												if (linePort <= 0 || linePort > 65535) {
													try {
														Log.log("Failed_1 to import server property for: " + host + ":" + linePort);
													} catch (Exception e) {}
													linePort = 0;
												}
											} catch (Exception e) {
												try {
													Log.log("Failed_2 to import server property for: " + host + ":" + linePort);
												} catch (Exception e1) {}
												linePort = 0;
											}
										}
									}
								}
							}
							// Lines that target cgiPort itself are skipped. So is a path equal to
							// the cgi_balance property, so the property entry wins for that name.
							if (path.length() > 0 && host.length() > 0 && linePort > 0 && NSIOServer.cgiPort != linePort
									&& !path.equals(directBalance)) {
								Object[] entry = new Object[2];
								entry[0] = host;
								int[] ports = new int[2];
								ports[0] = linePort;
								ports[1] = rank;
								entry[1] = ports;
								map.put("localhost/~~" + path, entry);
								if (map.get("localhost/~~" + path) != null) {
									Log.log("External cgi webserver on localhost/~~" + path + " to: " + host + ":" + linePort);
								}
							}
						} else {
							// "exe=host:port" forwards a program below the cgi path
							while (line.startsWith("\"") || line.startsWith("'") || line.startsWith("/")
									|| line.startsWith("\\")) {
								line = line.substring(1);
							}
							int rank = -30;
							if (line.endsWith("@")) {
								rank = -10;
								line = line.substring(0, line.length() - 1);
							}
							String[] forward = null;
							int eq;
							if (line.length() > 0 && (eq = line.lastIndexOf("=")) >= 0) {
								host = line.substring(eq + 1);
								line = line.substring(0, eq);
								if (host.length() > 0) {
									String cgiDir = NSIOServer.cgiPath;
									while (cgiDir.startsWith("\"") || cgiDir.startsWith("/")) {
										cgiDir = cgiDir.substring(1);
									}
									while (cgiDir.endsWith("\"") || cgiDir.endsWith("/")) {
										cgiDir = cgiDir.substring(0, cgiDir.length() - 1);
									}
									forward = new String[2];
									// With cgiPath "/cgi-bin/", the line "app.exe=9000" gives
									// forward[0] "cgi-bin/app.exe", forward[1] "~~#<binapp.exe/"
									// and the key "localhost/~~#<binapp.exe". The first four
									// characters of the cgi directory are dropped from the key.
									forward[0] = cgiDir + "/" + line;
									// A cgi directory of 3 characters or fewer leaves forward
									// null, so the line is ignored.
									if (cgiDir.length() > 3) {
										String dirKey = TextUtil.replace(TextUtil.replace(cgiDir, "/", "_"), "\\", "_");
										if (line.length() > 0) {
											line = "#<" + dirKey.substring(4) + line;
										} else {
											line = "#<" + dirKey.substring(4);
										}
										forward[1] = "~~" + line + "/";
									} else {
										forward = null;
									}
									int colon = host.lastIndexOf(":");
									String portText;
									if (colon >= 0) {
										portText = host.substring(colon + 1);
										host = host.substring(0, colon);
										if (host.length() <= 0) {
											host = "127.0.0.1";
										}
									} else {
										portText = host;
										host = "127.0.0.1";
									}
									if (portText.length() > 0 && forward != null) {
										try {
											linePort = Integer.parseInt(portText);
											if (linePort <= 0 || linePort > 65535) {
												try {
													Log.log("Failed_10 to import cgi forward property for: " + host + ":" + linePort);
												} catch (Exception e1) {}
												linePort = 0;
											}
										} catch (Exception e1) {
											try {
												Log.log("Failed_20 to import cgi forward property for: " + host + ":" + linePort);
											} catch (Exception e2) {}
											linePort = 0;
										}
									}
								}
							}
							if (forward != null && line.length() > 0 && host.length() > 0 && linePort > 0
									&& NSIOServer.cgiPort != linePort) {
								byte[][] patterns = new byte[2][];
								// The rewrite patterns are stored as Cp1252 bytes. Only exe
								// entries carry this third element.
								patterns[0] = forward[0].getBytes("Cp1252");
								patterns[1] = forward[1].getBytes("Cp1252");
								if (patterns[0] != null && patterns[1] != null && patterns[0].length > 0 && patterns[1].length > 0) {
									Object[] entry = new Object[3];
									entry[0] = host;
									int[] ports = new int[2];
									ports[0] = linePort;
									ports[1] = rank;
									entry[1] = ports;
									entry[2] = patterns;
									map.put("localhost/~~" + line, entry);
									if (map.get("localhost/~~" + line) != null) {
										Log.log("Cgi exe forwarding: " + forward[0] + " > " + forward[1] + " >> " + host + ":" + linePort);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {}
		}
		return map;
	}

	public static void runCgiTask() {
		new BalanceRulesLoader().run();
	}

	public static void runBackgroundTask() {
		new BackgroundTask((byte) 0).run();
	}

	 public static Object[] parseCustomPrinters(String prtsIn) {
		 int saveCount = 0;
		 String allPrinters = "";
		 // Holds up to 1000 accepted printers. They are copied into an exact-size array, and null
		 // is returned when none are accepted.
		 final Object bk[] = new Object[1000];
		 while (prtsIn.startsWith(" ")) {
			 prtsIn = prtsIn.substring(1);
		 }
		 while (prtsIn.endsWith(" ")) {
			 prtsIn = prtsIn.substring(0, prtsIn.length() - 1);
		 }
		 if (prtsIn.length() > 0) {
			 String[] s = prtsIn.split(";");
			 for (int i = 0; i < s.length; i++) {
				 // Entries of 4 characters or fewer are ignored.
				 if (s[i].length() > 4) {
					 String fType = "PDF";
					 // The length is at least 5 here, so this substring is in range. A "type:"
					 // prefix is recognised only when its colon falls within the first five
					 // characters, e.g. "PCL6:Name".
					 int icolon = s[i].substring(0, 5).indexOf(":");
					 if (icolon >= 0) {
						 fType = s[i].substring(0, icolon);
						 s[i] = s[i].substring(icolon + 1);
					 } else if (s[i].indexOf(" XPS") >= 0) {
						 fType = "XPS";
					 } else if (s[i].indexOf(" PCL 6") < 0 && s[i].indexOf(" PCL6") < 0) {
						 if (s[i].indexOf(" PS") >= 0) {
							 fType = "PS";
						 } else if (s[i].indexOf("MS Publisher ") >= 0) {
							 fType = "PS";
						 }
					 } else {
						 fType = "PCL6";
					 }
					 String fName = s[i];
					 if (fName.length() > 0) {
						 fType = fType.toLowerCase();
						 // A printer is accepted only when its type has a configured path. PDF
						 // needs none, and PS depends on baseDir.
						 if (((fType.equals("xps")) && (xpsPath.length() > 0)) ||
								 ((fType.equals("pcl6")) && (pcl6Path.length() > 0)) ||
								 ((fType.equals("ps")) && (baseDir.length() > 0)) ||
								 ((fType.equals("pdf")))) {
							 final String[] sss = new String[2];
							 sss[0] = fName;
							 sss[1] = fType;
							 bk[(saveCount++)] = sss;
							 allPrinters = allPrinters + fType + ":" + fName + "; ";
						 }
					 }
				 }
			 }
		 }
		 if (saveCount > 0) {
			 final Object[] objs = new Object[saveCount];
			 for (int i = 0; i < saveCount; i++) {
				 objs[i] = bk[i];
			 }
			 Log.log("Custom printers: " + allPrinters);
			 return objs;
		 }
		 return null;
	 }

	 private static void cleanPrinterTempFiles() {
		 {
			 String output = getBaseDirectory()+"printer" + NSIOServer.fileSeparator;
			 File f = new File(output);
			 long now = System.currentTimeMillis();
			 long LongSec = 0;
			 if (!f.exists()) {
				 createDirectory(f.getAbsolutePath());
			 } else if (!f.isDirectory()) {
				 try {
					 f.delete();
				 } catch (Exception eae) {}
				 createDirectory(f.getAbsolutePath());
			 }
			 if (f.exists() && f.isDirectory()) {
				 String[] fileNames = f.list();
				 if (fileNames != null) {
					 String FS = NSIOServer.fileSeparator;
					 for (int i = 0; i < fileNames.length; i++) {
						 File CleanFi = new File(output + FS + fileNames[i]);
						 // Only files are aged out here; subdirectories are left alone.
						 if ((CleanFi.exists()) && (!CleanFi.isDirectory())) {
							 LongSec =
									 ((now - CleanFi.lastModified()) / 1000);
							 // files older than 40 days are removed
							 if (LongSec > 3456000L) {
								 try {
									 CleanFi.delete();
								 } catch (Exception eae) {}
							 }
						 }
					 }
				 }
			 }
		 }
	 }

	 public static void clearPrintJobDirs(String prtPrefix, String printDir) {
		 // A null or empty printDir leaves every job folder untouched.
		 if ((printDir != null) && (printDir.length() > 0)) {
			 String print5_DirPath = printDir + prtPrefix + NSIOServer.jobSeparator + "print5";
			 File print5_Dir = new File(print5_DirPath);
			 if (print5_Dir.exists()) {
				 if (!print5_Dir.isDirectory()) {
					 createDirectory(print5_Dir.getAbsolutePath());
				 } else {
					 FileUtil.clearDirectory(print5_Dir, false);
				 }
			 } else {
				 createDirectory(print5_Dir.getAbsolutePath());
			 }
			 String prints_DirPath = printDir + prtPrefix + NSIOServer.jobSeparator + "prints";
			 File prints_Dir = new File(prints_DirPath);
			 if (prints_Dir.exists()) {
				 if (!prints_Dir.isDirectory()) {
					 createDirectory(prints_Dir.getAbsolutePath());
				 } else {
					 FileUtil.clearDirectory(prints_Dir, false);
				 }
			 } else {
				 createDirectory(prints_Dir.getAbsolutePath());
			 }
			 String download5_DirPath = printDir + prtPrefix + jobSeparator + "download5";
			 File download5_Dir = new File(download5_DirPath);
			 if (download5_Dir.exists() && !download5_Dir.isDirectory()) {
				 createDirectory(download5_Dir.getAbsolutePath());
			 }
			 try {
				 if (download5_Dir.exists()) {
					 String[] downFileNames = download5_Dir.list();
					 for (int i = 0; i < downFileNames.length; i++) {
						 File cleanWhat = new File(download5_Dir, downFileNames[i]);
						 // Subfolders of download5 other than "shared" are cleared, and loose
						 // files are deleted.
						 if (cleanWhat.isDirectory()) {
							 // the shared folder is kept
							 if (!downFileNames[i].equals("shared")) {
								 FileUtil.clearDirectory(cleanWhat, true);
							 }
						 } else
						 {
							 cleanWhat.delete();
						 }
					 }
				 } else {
					 createDirectory(download5_Dir.getAbsolutePath());
				 }
			 } catch (Exception eas) {}
		 }
	 }
}
