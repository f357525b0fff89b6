package com.selranex.socketjw;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class NSIOServer
  implements ServerLifecycle
{
  public static String bomPrefix = "";
  public static volatile int activeCount = 0;
  public static String defaultCharset = "";
  public static Object cacheLock = new Object();
  public static String prefix = "";
  public static byte[] cgiRootBytes = cgiBinBytes;
  public static BufferedImage defaultCursorImage;
  private static final Object rdgpLock = new Object();
  private static final Object rdplistLock = new Object();
  public static long startTime;
  public static long lastPollTime;
  public static long elapsedTime;
  public static volatile boolean running;
  protected static volatile boolean ready;
  public static volatile String activeHost;
  public static String rdpList;
  public static double javaVersion;
  public static String rdgHost;
  public static int rdgPort;
  private static boolean sslInitialized;
  private static Object sslLock;

  /**
   * Strips leading and trailing separators of either kind, then turns '/' into '\'. For example
   * "/a/b/" gives "a\b".
   */
  private static String normalizePath2(String paramString) {
    for (; paramString.startsWith("\\"); ) paramString = paramString.substring(1);
    for (; paramString.startsWith("/"); ) paramString = paramString.substring(1);
    for (; paramString.endsWith("\\"); ) paramString = paramString.substring(0, paramString.length() - 1);
    for (; paramString.endsWith("/"); ) paramString = paramString.substring(0, paramString.length() - 1);
    return WebSocketUtil.replaceAll2(paramString, "/", "\\");
  }

  public static String toPunycode(String paramString) {
    String str;
    try {
      str = "";
      // Dotted names are encoded label by label and rejoined with dots. Any exception, or an empty
      // result, returns the input unchanged.
      if (paramString.indexOf(".") >= 0) {
        String[] arrayOfString = WebSocketUtil.splitOnChar(paramString, '.');
        for (int i = 0; i < arrayOfString.length; ++i) {
          String tmp44_43 = com.IdnConverter.encode(arrayOfString[i]);
          if (tmp44_43.endsWith("-")) tmp44_43 = tmp44_43.substring(0, tmp44_43.length() - 1);
          // A trailing "-" is dropped first, so a label the encoder returned unchanged apart from
          // that delimiter compares equal to its input and gets no "xn--" prefix.
          if (!tmp44_43.equals(arrayOfString[i])) tmp44_43 = "xn--" + tmp44_43;
          str = str + tmp44_43 + ".";
        }
        // Removes the separator appended after the last label.
        if (str.endsWith(".")) str = str.substring(0, str.length() - 1); 
      } else {
        String tmp110_105 = com.IdnConverter.encode(paramString);
        if (tmp110_105.endsWith("-")) tmp110_105 = tmp110_105.substring(0, tmp110_105.length() - 1);
        if (!tmp110_105.equals(paramString)) tmp110_105 = "xn--" + tmp110_105;
        str = tmp110_105;
      }

      if (str.length() == 0) return paramString;
      return str;
    } catch (Exception localException) {
    }
    return paramString;
  }

  /**
   * Returns null if both attempts throw, for example when the port is outside 0 to 65535.
   */
  public static InetSocketAddress createSocketAddress(String paramString, int paramInt) {
    InetSocketAddress localInetSocketAddress;
    try {
      localInetSocketAddress = new InetSocketAddress(paramString, paramInt);
    }
    catch (Exception localException1)
    {
      localInetSocketAddress = null;
    }
    // Fall back to a wildcard address on the same port when the host cannot be resolved
    if ((localInetSocketAddress == null) || (localInetSocketAddress.isUnresolved())) {
      try {
        localInetSocketAddress = new InetSocketAddress(paramInt);
      }
      catch (Exception localException2)
      {
        localInetSocketAddress = null;
      }
    }

    return localInetSocketAddress; }

  public static void loadHeaders() {
    String str1 = getBaseDirectory() + "headers.bin";
    File localFile = new File(str1);
    String str2 = "";
    if ((localFile.exists()) && (localFile.isFile()))
      str2 = WebSocketUtil.readFile(str1);
    // The first read only sniffs for a byte-order mark. The file is then reread with the matching
    // decoding and the marks are stripped. Without a mark, leading characters outside printable
    // ASCII are dropped.
    if (str2.startsWith(WebSocketUtil.BOM_UTF8)) {
      str2 = WebSocketUtil.readFileUtf8(getBaseDirectory() + "headers.bin");
      while (str2.startsWith(WebSocketUtil.BOM_UTF8))
        str2 = str2.substring(3);
      while ((str2.length() > 0) && (str2.charAt(0) == '\uFEFF')) str2 = str2.substring(1); 
    }
    else if (str2.startsWith(WebSocketUtil.BOM_UTF16)) {
      str2 = WebSocketUtil.readFileUtf16(getBaseDirectory() + "headers.bin");
      while (str2.startsWith(WebSocketUtil.BOM_UTF16))
        str2 = str2.substring(2);
    } else {
      while ((str2.length() > 0) && ((str2.charAt(0) < ' ') || (str2.charAt(0) > '~'))) str2 = str2.substring(1);
    }
    // The default header is written only when the file does not exist. An existing file that is
    // empty or short is left alone and applies nothing.
    if ((str2.length() < 3) && (!localFile.exists())) {
      str2 = "X-XSS-Protection=1; mode=block\r\n";
      byte[] arrayOfByte = new byte[3];
      arrayOfByte[0] = -17;
      arrayOfByte[1] = -69;
      arrayOfByte[2] = -65;
      WebSocketUtil.writeFile(getBaseDirectory() + "headers.bin", str2, arrayOfByte, true);
    }
    // Content of two characters or fewer is ignored.
    if (str2.length() > 2)
      org.jboss.netty.a.a.a.c_2.b(str2);
  }

  public static void loadRdgConfig() {
    // Serializes reloads so rdgHost and rdgPort are updated by one caller at a time.
    synchronized (rdgpLock) {
      File localFile = new File(getBaseDirectory() + "rdgp.bin");
      if (localFile.exists()) {
        String str = WebSocketUtil.readFile(getBaseDirectory() + "rdgp.bin");
        if (str.startsWith(WebSocketUtil.BOM_UTF8)) {
          str = WebSocketUtil.readFileUtf8(getBaseDirectory() + "rdgp.bin");
          while (str.startsWith(WebSocketUtil.BOM_UTF8))
            str = str.substring(3);
          while ((str.length() > 0) && (str.charAt(0) == '\uFEFF')) str = str.substring(1); 
        }
        else if (str.startsWith(WebSocketUtil.BOM_UTF16)) {
          str = WebSocketUtil.readFileUtf16(getBaseDirectory() + "rdgp.bin");
          while (str.startsWith(WebSocketUtil.BOM_UTF16))
            str = str.substring(2);
        } else {
          while ((str.length() > 0) && ((str.charAt(0) < ' ') || (str.charAt(0) > '~'))) str = str.substring(1);
        }
        if (str.length() > 0) {
          // Only the first line is used, trimmed of spaces, as "host:port" split at the first ':'.
          // If the port does not parse, the previous rdgPort is kept. Nothing changes or is logged
          // without a ':'.
          int i = str.indexOf("\r\n");
          if (i >= 0)
            str = str.substring(0, i);
          while (str.startsWith(" "))
            str = str.substring(1);
          while (str.endsWith(" "))
            str = str.substring(0, str.length() - 1);
          i = str.indexOf(":");
          if (i >= 0) {
            String str1 = str.substring(0, i);
            if (str1.length() > 0) rdgHost = toPunycode(str1);
            str1 = str.substring(i + 1);
            if (str1.length() > 0) {
              try {
                rdgPort = Integer.parseInt(str1);
              }
              catch (Exception localException2)
              {
              }
            }
            com.Log.write("RDG forward: " + rdgHost + ":" + rdgPort);
          }

        }

        String str3 = "";
        try { str3 = InetAddress.getByName("localhost").getHostAddress(); } catch (Exception localException1) {
          str3 = "";
        }
        // "localhost" becomes the literal address only when it resolves to 127.0.0.1.
        if ((rdgHost.equals("localhost")) && (str3.equals("127.0.0.1"))) rdgHost = "127.0.0.1";
      }
    }
  }

  public static void loadRdpList() {
    synchronized (rdplistLock) {
      // Reset before reading, so a missing file or one with no entries leaves the list empty.
      rdpList = "";
      File localFile = new File(getBaseDirectory() + "rdplist.bin");
      if (localFile.exists()) {
        String str = WebSocketUtil.readFile(getBaseDirectory() + "rdplist.bin");
        if (str.startsWith(WebSocketUtil.BOM_UTF8)) {
          str = WebSocketUtil.readFileUtf8(getBaseDirectory() + "rdplist.bin");
          while (str.startsWith(WebSocketUtil.BOM_UTF8))
            str = str.substring(3);
          while ((str.length() > 0) && (str.charAt(0) == '\uFEFF')) str = str.substring(1); 
        }
        else if (str.startsWith(WebSocketUtil.BOM_UTF16)) {
          str = WebSocketUtil.readFileUtf16(getBaseDirectory() + "rdplist.bin");
          while (str.startsWith(WebSocketUtil.BOM_UTF16))
            str = str.substring(2);
        } else {
          while ((str.length() > 0) && ((str.charAt(0) < ' ') || (str.charAt(0) > '~'))) str = str.substring(1);
        }
        if (str.length() > 1) {
          String[] arrayOfString;
          // Lines are split on '\n' if the file has any, otherwise on '\r'. Each entry is trimmed
          // and empty ones are skipped. For example "a\r\nb" gives "a;b;", with a trailing ';'.
          if (str.indexOf(10) >= 0) arrayOfString = WebSocketUtil.splitOnChar(str, '\n'); else {
            arrayOfString = WebSocketUtil.splitOnChar(str, '\r');
          }
          String str2 = "";
          for (int i = 0; i < arrayOfString.length; i++) {
            while (arrayOfString[i].startsWith("\r"))
              arrayOfString[i] = arrayOfString[i].substring(1);
            while (arrayOfString[i].startsWith("\n"))
              arrayOfString[i] = arrayOfString[i].substring(1);
            while (arrayOfString[i].startsWith(" "))
              arrayOfString[i] = arrayOfString[i].substring(1);
            while (arrayOfString[i].endsWith("\n"))
              arrayOfString[i] = arrayOfString[i].substring(0, arrayOfString[i].length() - 1);
            while (arrayOfString[i].endsWith("\r"))
              arrayOfString[i] = arrayOfString[i].substring(0, arrayOfString[i].length() - 1);
            while (arrayOfString[i].endsWith(" "))
              arrayOfString[i] = arrayOfString[i].substring(0, arrayOfString[i].length() - 1);
            if (arrayOfString[i].length() > 0)
              str2 = str2 + toPunycode(arrayOfString[i]) + ";";
          }
          if (str2.length() > 1)
            rdpList = str2;
        }
      }
    } }
  private static void initSsl() {
    // Double-checked under sslLock. The flag is set before the reflective call, so a load that
    // throws is never retried. Every Throwable is swallowed.
    if (!sslInitialized) {
      synchronized (sslLock) {
        if (!sslInitialized) {
          sslInitialized = true;
          // The SSL support class is loaded reflectively so older runtimes do not need it
          if (NSIOServer.javaVersion > 1.3D)
            try { String[] arrayOfString = { "" };
              Method localMethod = Class.forName("com.selranex.socketjw.ssl14").getMethod("main", new Class[] { String[].class });
              localMethod.invoke(null, new Object[] { arrayOfString }); }
            catch (Throwable localThrowable)
            {
            }
        }
      }
    }
  }

  public static boolean isHostReachable(String paramString, int paramInt)
  {
    if ((paramString == null) || (paramString.length() <= 0)) return false;

    // Anything from the first '/' is cut off, or from the first '\' if there is no '/'. For
    // example "host/x" becomes "host".
    int i = paramString.indexOf("/");
    if (i == -1) i = paramString.indexOf("\\");
    if (i >= 0) paramString = paramString.substring(0, i);
    if (paramString.length() <= 0) return false;

    // The connect times out after 5000 ms. The result is true only if the connect succeeded.
    boolean bool = true;
    Socket localSocket = new Socket();
    try {
      localSocket.connect(new InetSocketAddress(paramString, paramInt), 5000);
    }
    catch (UnknownHostException localUnknownHostException) {
      bool = false;
    }
    catch (IOException localIOException)
    {
      bool = false;
    }

    if (bool) try {
        localSocket.close();
      } catch (IOException localIOException1) {
      }
    return bool;
  }
}
