/*
 * Static helpers for a Netty 3 HTTP/WebSocket server. They cover charset-aware file reads and
 * writes, a size-capped append log, request log lines, random tokens and addresses, string
 * replacement and splitting, URL downloads with redirects, raw-header rewriting, credential
 * lookup, client-IP extraction from proxy headers, byte-array search and socket buffer tuning.
 * Most helpers work only on their arguments, but several read or update static settings on
 * NSIOServer and per-connection fields on the HttpPipeline taken from a channel or context. Shared
 * mutable state is guarded by FILE_LOCK for the log file, BUFFER_LOCK for buffer-size settings,
 * the pipeline's readable lock, and SocketPaths.oLockerGlobalSessions for the cached credentials
 * text. Failures are mostly swallowed and reported as a null, empty or false result, so callers
 * must check what they get back.
 */
package com.selranex.socketjw;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.socket.SocketChannelConfig;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

import com.Log;
import com.selranex.socketjw.codec.Base64;

/*
* Utility library for misc functions
*/

public final class WebSocketUtil {

  /**
   * Each char is the Latin-1 value of one byte of the UTF-8 byte order mark, which is how that
   * mark appears when a file is read through readFile's windows-1252 decoding;
   * lookupWebCredentials compares raw text against it for that reason.
   */
  public static String BOM_UTF8 = "\u00ef\u00bb\u00bf";
  /**
   * Same idea for the little-endian UTF-16 byte order mark, bytes FF FE, seen through a
   * single-byte decoding.
   */
  public static String BOM_UTF16 = "\u00ff\u00fe";

  /**
   * Serializes appendToLog so concurrent writers cannot interleave the size check, the restart of
   * the file and the append on the shared log file.
   */
  private static final Object FILE_LOCK = new Object();
	/**
	 * Line-end and header-end markers for byte searches with indexOfBytes and its sibling methods.
	 */
	public static final byte[] CRLF = new byte[] {(byte)0x0D,(byte)0x0A};
	public static final byte[] CRLF_CRLF = new byte[] {(byte)0x0D,(byte)0x0A,(byte)0x0D,(byte)0x0A};
	/**
	 * The three header patterns here begin with CR LF, so a match found by a byte search sits at
	 * the start of a header line instead of inside another header's value.
	 */
	public static final byte[] UPGRADE_HEADER = new byte[] {(byte)0x0D,(byte)0x0A,(byte)0x55,(byte)0x70,(byte)0x67,(byte)0x72,(byte)0x61,(byte)0x64,(byte)0x65,(byte)0x3A,(byte)0x20,(byte)0x57,(byte)0x65,(byte)0x62,(byte)0x53,(byte)0x6F,(byte)0x63,(byte)0x6B,(byte)0x65,(byte)0x74};
	public static final byte[] SEC_WEBSOCKET_KEY_HEADER = new byte[] {(byte)0x0D,(byte)0x0A,(byte)0x53,(byte)0x65,(byte)0x63,(byte)0x2D,(byte)0x57,(byte)0x65,(byte)0x62,(byte)0x53,(byte)0x6F,(byte)0x63,(byte)0x6B,(byte)0x65,(byte)0x74,(byte)0x2D,(byte)0x4B,(byte)0x65,(byte)0x79,(byte)0x3A};
	public static final byte[] HOST_HEADER = new byte[] {(byte)0x0D,(byte)0x0A,(byte)0x48,(byte)0x6F,(byte)0x73,(byte)0x74,(byte)0x3A,(byte)0x20};
	

  /**
   * Uses windows-1252, which maps each byte to exactly one char, so byte marks such as BOM_UTF8
   * can be detected on the returned text before the real encoding is chosen.
   */
  public static String readFile(String filePath) {
    return readFileWithCharset(filePath, "windows-1252");
  }

  /**
   * Writes the text as windows-1252 without a byte order mark; with replace false an existing file
   * is left untouched and true is still returned.
   */
  public static boolean writeText(String fileName, String text, boolean replace) {
    return writeFileWithCharset(fileName, text, null, replace, "windows-1252");
  }

  public static String readFileUtf8(String filePath) {
    return readFileWithCharset(filePath, "UTF-8");
  }

  public static String readFileUtf16(String filePath) {
    return readFileWithCharset(filePath, "UTF-16");
  }
  

  /**
   * Reads the whole file in 1024-char chunks into one buffer. Any IOException, including a missing
   * file or an unsupported charset name, yields an empty string, so an empty file and a failed
   * read look the same to callers.
   */
  public static String readFileWithCharset(String filePath, String charset) {
    StringBuffer file = new StringBuffer(1024);
    BufferedReader reader = null;
    try {
        reader = new BufferedReader(
          new InputStreamReader(
            new FileInputStream(new File(filePath)), 
              charset));

        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
          file.append(buf, 0, numRead);
        }
        // Closes here on success; the catch below closes on failure, since no finally block is
        // used.
        reader.close();
    } catch (IOException ex) {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException ec) {
      }
      return "";
    }

    return file.toString();
  }

  /**
   * UTF-8 variant; bom, when given, is written as raw bytes before the encoded text, for example
   * the three UTF-8 mark bytes.
   */
  public static boolean writeFile(String fileName, String text, byte[] bom, boolean replace) {
    return writeFileWithCharset(fileName, text, bom, replace, "UTF-8");
  }
  
  /**
   * Truncates and rewrites the file when replace is true or the file does not exist yet; otherwise
   * does nothing and reports success. Returns false only when the file cannot be created or an
   * IOException occurs, which is also logged.
   */
  private static boolean writeFileWithCharset(String fileName, String text, byte[] bom, boolean replace, String charset) {
    File f = new File(fileName);
    if(replace || !f.exists()) {
      FileOutputStream fos = null;
      try {
        // createNewFile returns false for an existing file rather than failing, so the exists()
        // check that follows decides whether writing goes ahead.
        f.createNewFile();
        if(f.exists()) {
         fos = new FileOutputStream(f);
         Writer out = new BufferedWriter(new OutputStreamWriter(fos, charset));
         if(bom!=null) {
        	 // The mark is written directly to fos before any text has been flushed from the
        	 // buffered writer, so it lands at the start of the file.
        	 fos.write(bom);
         }
         out.append(text);
         out.flush();
         out.close();
         fos.close();
        } else {
          Log.log("Error while creating file: "+fileName);
          return false;
        }

      } catch(IOException ioe) {
    	  try {
          if(fos!=null) {
            fos.close();
          }
    	  } catch (Exception ec) {
    	    
    	  }
          Log.log(ioe.toString());
        return false;
      }
    }

    // Reached both after a successful write and when replace is false and the file already exists.
    return true;
  
  }
  
  /**
   * Appends bytes to the rdp log file
   */
  public static void appendToLog(byte[] bApp) {
	  // The log file is rdp_log.txt under NSIOServer.getBaseDirectory(). When its length exceeds
	  // NSIOServer.rdpIpLogLimit and that limit is non-zero, the file is deleted and recreated
	  // before the write, so the log restarts instead of growing. Every exception during the write
	  // is swallowed, so a lost entry goes unreported.
	  RandomAccessFile raf = null;
	  File f = new File(NSIOServer.getBaseDirectory() + "rdp_log.txt");
	  synchronized(FILE_LOCK) {
          try {

            raf = new RandomAccessFile(f, "rw");
            long len = 0;
            if(f.exists()) {
                len = raf.length();
            }
            boolean bClose = false;
            // Example: a limit of 1000 and a 1200-byte file restart the log; a limit of 0 never
            // restarts it, whatever the length.
            if (len > NSIOServer.rdpIpLogLimit && NSIOServer.rdpIpLogLimit != 0) {
                bClose = true;
            } 
            if (bClose) {
            	// size limit reached: delete file and start a new log
            	if(f.exists()) {
            	  // The handle is closed before delete because an open handle can block deletion
            	  // on Windows.
            	  try {
                    raf.close();
            	  } catch(Exception x) {
            	    
            	  }
            	  try {
                    f.delete();
            	  } catch(Exception x) {
            		  
            	  }
                  try {
                    // reopen
                    raf = new RandomAccessFile(f, "rw");
            	  } catch(Exception x) {
            		  Log.logError(x);
            	  }
            	}
            
                // The length is read again after recreation, so the write starts at 0 for a fresh
                // file, or at the old end if the delete did not take effect.
                try {
                	if(f.exists()) {
                	  len = raf.length();
                	} else {
                		len = 0;
                	}
                } catch(Exception x) {
                	len = 0;
                }
            }
            
            // write
            raf.seek(len);
            raf.write(bApp, 0, bApp.length);
          } catch(Exception ex) {
          } 
          if(raf!=null) {
            try {
              raf.close();
            } catch(Exception x) {
      	    
            }
          }
	  }
  }

  /**
   * Builds one line per connection and passes its UTF-8 bytes to Log.logBytes; a limit of -1 or
   * lower turns this off. iSSL picks where the addresses come from (below 3 the Netty channel, 3
   * and up the plain Socket) and which labels are written.
   */
  public static void logRequest(HttpPipeline p, int iSSL, Channel oChannel, Socket sConn) {
	  if (NSIOServer.rdpIpLogLimit <= -1) {
		return;
	  }
	  String clientIP = p.clientIp;
	  String host = p.host;
	  // A positive client port is put before the host, e.g. port 51234 and host "h" give
	  // "51234:h".
	  if (p.clientPort > 0) {
	    host = p.clientPort + ":" + p.host;
	  }
      
	  int port = p.sslPort;
	  String sForwarded = p.forwarded ? "_FORWARDED" : ""; 
	  // A new SimpleDateFormat is made per call because that class is not thread-safe and must not
	  // be shared between connection threads.
	  SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	  String sDate = format.format(new Date());
	  String sInAndOutPortsAndIPs = "";
	  String sEntry = "";

	  if ((iSSL < 3)) {
        if (oChannel != null) {
          try {
            InetSocketAddress a = (InetSocketAddress)oChannel.getRemoteAddress();
            InetSocketAddress la = (InetSocketAddress)oChannel.getLocalAddress();
            if(la!=null) {
              sInAndOutPortsAndIPs += " > " + la.getAddress().getHostAddress() + ":" + la.getPort();
            }
            if(a!=null) {
              sInAndOutPortsAndIPs += (la!=null ? " - " : " >- ") + a.getAddress().getHostAddress() + ":" + a.getPort();
            }
          } catch(Exception x) {
        	  
          }
        }
	  } else {
	    if (sConn != null) {
	      try {
	        InetSocketAddress a = (InetSocketAddress)sConn.getRemoteSocketAddress();
	        InetSocketAddress la = (InetSocketAddress)sConn.getLocalSocketAddress();
	        if(la!=null) {
	          sInAndOutPortsAndIPs += " > " + la.getAddress().getHostAddress() + ":" + la.getPort();
	        }
	        if(a!=null) {
              sInAndOutPortsAndIPs += (la!=null ? " - " : " >- ") + a.getAddress().getHostAddress() + ":" + a.getPort();
	        }
	      } catch(Exception x) {
        	  
          }
	    }
	  }
      
	  // Protocol label: iSSL below 3 gives "SSL"; otherwise an sslPort of 0 or less gives "HTTP"
	  // and a positive one "HTTPS". Kind label: iSSL 2 gives "RDP_COOKIE", other values below 3
	  // give "RDP", and 3 or more give "HTML5"; the last two get "_FORWARDED" when the pipeline is
	  // marked forwarded. Example: iSSL 3, sslPort 443 and forwarded give "HTTPS >
	  // HTML5_FORWARDED".
	  try {
	    sEntry = clientIP + " > " 
	        + host + " > ("
	        + sDate + ") > "
	        + (port <= 0 && iSSL >= 3 ? "HTTP" : iSSL < 3 ? "SSL" : "HTTPS")
	        + " > "
	        + (iSSL < 3 ? (iSSL==2 ? "RDP_COOKIE" : "RDP" + sForwarded) : "HTML5" + sForwarded)
            + sInAndOutPortsAndIPs
            + "\r\n";
      } catch(Exception x) {
	    return;
	  }

	  byte[] bApp = null;
	  try {
		bApp = sEntry.getBytes("UTF-8");
	  } catch (Exception ex2) {
		return;
	  }
      
	  Log.logBytes(bApp);
	  
  }
  
  /**
   * Builds a 32-char token, each char drawn with SecureRandom from the 62 single-char entries
   * below, letters and digits split on '|'. A fresh SecureRandom is made for each char and the
   * loop waits about 10 ms between picks, so one call blocks for roughly a third of a second.
   */
  public static String generateRandomToken() {
    String[] aChars = "X|a|1|B|b|C|c|D|2|d|A|E|F|f|3|G|g|H|4|h|e|I|i|J|j|5|K|k|l|M|6|m|N|n|L|O|o|P|7|p|Q|R|8|r|S|s|q|T|t|9|U|u|V|v|W|0|w|x|Y|y|Z|z".split("\\|");
    String sCapacity = "";
    Random r = new SecureRandom();
    Object oLocker = new Object();
    for (int a = 0; a < 32; a++) {
        sCapacity += aChars[r.nextInt(aChars.length)];
        try {
            // some delays...
            synchronized(oLocker) {
                oLocker.wait(10);
            }
        } catch (Exception ex) {
        }
        r = new SecureRandom();
    }
    return sCapacity;
  }

  /**
   * Joins six values from 0 to 999 without zero-padding, so the result has 6 to 18 digits; e.g. 7,
   * 42, 999, 5, 10 and 300 give "742999510300". Uses java.util.Random, not SecureRandom.
   */
  public static String generateRandomDigits() {
    Random r = new Random();
    String sCapacity = "";
    for (int a = 0; a < 6; a++) {
        sCapacity += r.nextInt(1000);
        r = new Random();
    }
    return sCapacity;
  }

  /**
   * Replaces only the first occurrence. A null or empty s, or an empty sReplace, returns s
   * unchanged; e.g. ("a-b-c", "-", "+") gives "a+b-c".
   */
  public static String replaceFirst(String s, String sReplace, String sRepl) {
    if (s != null && s.length() > 0 && sReplace.length() > 0) {
        int iPos = s.indexOf(sReplace, 0);
        if (iPos != -1) {
            String s1 = s.substring(0, iPos);
            if (iPos + sReplace.length() == s.length()) {
                s = s1 + sRepl;
            } else {
                s = s1 + sRepl + s.substring(iPos + sReplace.length());
            }
        }
    }
    return s;
  }

  /**
   * Replaces every occurrence and resumes the search just after the inserted text, so a
   * replacement that contains sReplace is not replaced again. Example: ("a b c", " ", "%20") finds
   * index 1, gives "a%20b c" and resumes at 4, then finds 5 and gives "a%20b%20c".
   */
  public static String replaceAll2(String s, String sReplace, String sRepl) {
    if (s != null && s.length() > 0 && sReplace.length() > 0) {
        int iPos = 0;
        int nLastPos = 0;
        while ((iPos = s.indexOf(sReplace, nLastPos)) != -1) {
            String s1 = s.substring(0, iPos);
            if (iPos + sReplace.length() == s.length()) {
                s = s1 + sRepl;
                nLastPos = iPos + sRepl.length();
            } else {
                s = s1 + sRepl + s.substring(iPos + sReplace.length());
                nLastPos = iPos + sRepl.length();
            }
        }
    }
    return s;
  }

  /**
   * Example: ("x,x,x", "x", "y") keeps the x at 0 and resumes at 1, replaces at 2 to give "x,y,x"
   * and resumes at 3, then replaces at 4 and returns "x,y,y".
   */
  public static String replaceNth(String s, String sReplace, String sRepl, int nNth) {
    if (s != null && s.length() > 0 && sReplace.length() > 0) {
        int iPos = 0;
        int nLastPos = 0;
        int nCount = 0;
        while ((iPos = s.indexOf(sReplace, nLastPos)) != -1) {
            // the first occurrence is kept, all following ones are replaced
            if (1 < ++nCount) {
                String s1 = s.substring(0, iPos);
                if (iPos + sReplace.length() == s.length()) {
                    s = s1 + sRepl;
                    nLastPos = iPos + sRepl.length();
                } else {
                    s = s1 + sRepl + s.substring(iPos + sReplace.length());
                    nLastPos = iPos + sRepl.length();
                }
            } else {
                // Moving past the kept occurrence stops it from being found again at the same
                // index.
                nLastPos = iPos + sReplace.length();
            }
        }
    }
    return s;
  }

  /**
   * this does what String.split is doing...
   */
  public static String[] splitOnChar(String value, char splitBy) {
    // Leading separators are dropped, then each separator that follows a non-separator adds one
    // item, so runs of separators act as one. A trailing separator leaves an empty last entry:
    // "a,,b," gives ["a","b",""]. Slots are pre-filled with "" so the appends below never meet
    // null, and an empty or all-separator value gives [""].
    while (value.length() > 0 && value.charAt(0) == splitBy) {
      value = value.substring(1);
    }

    int count = 0;
    int len = value.length();
    int itemCount = 0;
      for (int a = 0; a < len; a++) {
          if (value.charAt(a) == splitBy) {
              if (a != 0 && value.charAt(a - 1) != splitBy) {
                  itemCount++;
              }
          }
      }

    String[] splitValues = new String[itemCount+1];
    for (int p = 0; p < itemCount + 1; p++) {
      if (splitValues[p] == null) {
        splitValues[p] = "";
      }
    }
    int idx = 0;
    int newCount = splitValues.length;
    for (int a = 0; a < len; a++) {
      if (value.charAt(a) != splitBy) {
        splitValues[idx] += value.charAt(a);
      } else {
        // A separator starts a new item only when it is not the last char and the next char is not
        // a separator, which keeps runs and trailing separators from moving idx past the itemCount
        // slots.
        if (a + 1 != len) {
          if (value.charAt(a + 1) != splitBy) {
            count++;
            if (count == newCount) {
              break;
            } else {
              idx =count;
            }
          }
        }
      }
    }

    return splitValues;
  }

  /**
   * Fetches a URL into memory and returns its body. It returns null when connecting, redirecting
   * or opening the stream fails, including HTTP error responses, whose getInputStream throws. A
   * partial body is returned if reading stops midway.
   */
  public static ByteArrayOutputStream downloadUrl(String sUrl) {
    // Only the first 20 chars are checked, so "://localhost" counts only near the scheme and host;
    // such URLs wait 1000 ms before fetching, all others 100 ms.
    if (sUrl.substring(0, Math.min(20, sUrl.length())).indexOf("://localhost") >=0) {
        Object oLocker = new Object();
        try {
            synchronized(oLocker) {
                oLocker.wait(1000);
            }

        } catch (Exception ex1) {
        }
    } else {
        Object oLocker = new Object();
        try {
            synchronized(oLocker) {
                oLocker.wait(100);
            }

        } catch (Exception ex1) {
        }
    }

    // Spaces and '#' are percent-encoded so they stay part of the path instead of breaking URL
    // parsing or being cut off as a fragment.
    sUrl = replaceAll2(sUrl, " ", "%20");
    sUrl = replaceAll2(sUrl, "#", "%23");
    HttpURLConnection uc = null;
    InputStream is = null;
    URL url = null;
    boolean bError = false;
    String sRequestCookie = null;
    // nRedirLoop caps followed redirects at 3; nMaxLooops caps attempts to open the response
    // stream at 5.
    int nRedirLoop = 3;
    int nMaxLooops = 5;
    String sNewLocation = "";
    try {
        do {
            url = new URL(sUrl);
            uc = (HttpURLConnection)url.openConnection();
            // A cookie taken from the previous redirect response is sent once and then cleared, so
            // it reaches later hops only if set again.
            if (sRequestCookie != null && sRequestCookie.length() > 0) {
                String sTempRequestCookie = sRequestCookie;
                sRequestCookie = null;
                try {
                    uc.setRequestProperty("Cookie", sTempRequestCookie);
                } catch (Exception ex) {
                }
            }
            uc.setUseCaches(false);
            uc.setDefaultUseCaches(false);
            uc.setReadTimeout(5 * 1000);
            uc.connect();
            int responseCode = 0;
            boolean bTryNext = false;
            try {
                responseCode = uc.getResponseCode();
                // Only 301, 302 and 303 are followed, and only when Location is non-empty and
                // differs from the current URL. A fourth redirect or a self-redirect ends the
                // loop, and that redirect response is the one read.
                if (responseCode != 200
                        && (responseCode == 302
                        || responseCode == 301
                        || responseCode == 303)) {
                    sNewLocation = uc.getHeaderField("Location");
                    if (sNewLocation != null && sNewLocation.length() > 0 && !sNewLocation.equals(sUrl)) {
                        if (nRedirLoop > 0) {
                            nRedirLoop--;
                            sUrl = sNewLocation;
                            try {
                                // cookie is sent with the redirected request
                                sRequestCookie = uc.getHeaderField("Set-Cookie");
                            } catch (Exception e) {
                            }
                            bTryNext = true;
                        }
                    }
                }
            } catch (Exception ex) {
            }
            if (!bTryNext) {
                break;
            }
            // Each redirected connection is dropped before the next one is opened.
            uc.disconnect();
        } while (true);
    } catch (Exception e) {
        // Any exception while connecting marks the download as failed; the code below then skips
        // stream reads and returns null.
        bError = true;
    }
    if (!bError) {
        try {
            is = uc.getInputStream();
        } catch (Exception e) {
        }
    }
    // Retries connect and getInputStream when the first try gave no stream; on the fifth pass it
    // disconnects and returns null.
    boolean bOk = false;
    int nTries = 0;
    while (bError == false && bOk == false && nTries < nMaxLooops) {
        if (is != null) {
            bOk = true;
        } else {
            try {
                uc.connect();
                is = uc.getInputStream();
            } catch (Exception ex) {
            }
        }
        nTries++;
        if (nTries == nMaxLooops) {
            uc.disconnect();
            return null;
        }
    }
    ByteArrayOutputStream baos = null;
    if (is != null) {
        baos = new ByteArrayOutputStream();
        try {
            // Copies one byte per read until the stream ends; an IOException keeps what was read
            // so far.
            while (true) {
                int byte_ = is.read();
                if (byte_ < 0) {
                    break;
                }
                baos.write(byte_);
            }
            baos.close();
        } catch (IOException e) {
        }
        finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }
    try {
        uc.disconnect();
    } catch (Exception e) {
    }
    return baos;
  }

  /**
   * just a quick & dirty implementation that looks for \r\n chars and injects
   * the two header fields
   */
  public static ChannelBuffer injectForwardedHeaders(ChannelBuffer buf, ChannelHandlerContext ctx) {
    
    // Rewrites a raw HTTP request so the upstream sees the client address. It finds the first CR
    // LF CR LF and decodes the head as Cp1252, so char offsets equal byte offsets. It then either
    // adds X-Real-IP (if absent) and X-Forwarded-For lines before the blank line, or appends ",
    // ip:port" to an existing X-Forwarded-For line. Body bytes after the head are copied
    // unchanged.
    ChannelBuffer newBuf = buf;
    
    int len = buf.readableBytes();
    int offset = buf.readerIndex();
    for (int i = 13; i < len; i++) {
      if (buf.getUnsignedByte(offset + i) == 0x0d) {
        i++;
        if (buf.getUnsignedByte(offset + i) == 0x0a) {
          i++;
          if (buf.getUnsignedByte(offset + i) == 0x0d) {
            i++;
            if (buf.getUnsignedByte(offset + i) == 0x0a) {
              i++;

              // pos is the index just past the blank line, that is, the length of the head
              // including its final CR LF CR LF.
              int pos = i;

              // array() works only for heap-backed buffers. When its length differs from the
              // readable count, the readable range from the reader index is copied, so later
              // offsets count from the head's first byte.
              byte[] buffArray = buf.array();
              if(buffArray.length!=len) {
                // backing array does not match the readable bytes, so copy them to a new one
                byte[] buffArrayPipeline = new byte[len];
                System.arraycopy(buffArray, offset, buffArrayPipeline, 0, len);
                buffArray = buffArrayPipeline;
              }
              String head = "";
              try {
                head = new String(buffArray, "Cp1252").substring(0, pos);
              } catch(Exception E) {
            	head = new String(buffArray).substring(0, pos);
              }

              // A lowercased copy allows case-insensitive header-name search; matching right after
              // "\r\n" limits hits to line starts.
              String searchOn = head.toLowerCase();
              HttpPipeline p = (HttpPipeline) ctx.getPipeline();
              String clientIP = p.clientIp;

              String sReplace = "";

              int i2 = searchOn.indexOf("\r\nx-real-ip");
              if (i2 == -1) {
                sReplace += "X-Real-IP: " + clientIP + "\r\n";
              }

              i2 = searchOn.indexOf("\r\nx-forwarded-for");
              if (i2 == -1) {

                sReplace += "X-Forwarded-For: " + (clientIP.indexOf(":") < 0 ? clientIP : "[" + clientIP + "]") + ":" + p.clientPort + "\r\n";

                byte[] b = null;
                try {
                  b = sReplace.getBytes("Cp1252");
                } catch (Exception ex) {
                  b = sReplace.getBytes();
                }

              // pos - 2 points at the final CR LF, so new lines go after the last header's own CR
              // LF and before the terminating one: "Host: h\r\n", then the added lines, then
              // "\r\n".
              int insertOffset = pos-2;
              
              byte[] newBuffArray = new byte[(len + b.length)];
              System.arraycopy(buffArray, 0, newBuffArray, 0, insertOffset);
              System.arraycopy(b, 0, newBuffArray, insertOffset, b.length);
              System.arraycopy(buffArray, insertOffset, newBuffArray, insertOffset + b.length, buffArray.length - insertOffset);
                newBuf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, newBuffArray);
              } else {
                // i2 moves past the CR LF to the line's first char; searching from i2 + 16 skips
                // the 15-char header name and one more char, so i3 is the CR LF that ends this
                // header line.
                i2 += 2;
                int i3 = searchOn.indexOf("\r\n", i2 + 16);
                if (i3 >= 0) {
                  // we have the X-Forwarded Header
                  // replace the line content and append the client address
                  String line = head.substring(i2, i3);
                  int lenOldLine = line.length();

                  // Trim trailing whitespaces in original Line
                  while (line.endsWith(" ")) {
                    line = line.substring(0, line.length() - 1);
                  }

                  sReplace += line + ", " + (clientIP.indexOf(":") < 0 ? clientIP : "[" + clientIP + "]") + ":" + p.clientPort;
                  byte[] b = null;
                  try {
                    b = sReplace.getBytes("Cp1252");
                  } catch (Exception ex) {
                    b = sReplace.getBytes();
                  }
                  byte[] newBuffArray = new byte[(len + b.length - lenOldLine)];
                  System.arraycopy(buffArray, 0, newBuffArray, 0, i2);
                  System.arraycopy(b, 0, newBuffArray, i2 , b.length);
                  // Copying from i3 keeps the old line's CR LF and everything after it.
                  System.arraycopy(buffArray, i3, newBuffArray, i2 + b.length, buffArray.length - i3);

                  newBuf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, newBuffArray);
                } 
              }

              // This is buf unchanged when the X-Forwarded-For line has no CR LF after it.
              return newBuf;

            }
          }
        }
      }
    }


    // Reached when no CR LF CR LF occurs in the scanned bytes.
    return newBuf;
  }

  /**
   * Sets channel readability under the pipeline's readable lock and mirrors it in the pipeline's
   * flag. It acts when either the flag or the channel's own state differs from the target, so both
   * end up matching even if the channel was changed directly. A null channel is ignored.
   */
  public static void setChannelReadableSynced(Channel oChannel, boolean bReadable) {
    if (oChannel == null) {
        return;
    }
    HttpPipeline p = (HttpPipeline) oChannel.getPipeline();
    synchronized (p.getReadableLock()) {
      if (!bReadable) {
        if (p.isReadableSet() || oChannel.isReadable()) {
          oChannel.setReadable(false);
          p.setReadableFlag(false);
        }
      } else {
        if (!p.isReadableSet() || !oChannel.isReadable()) {
          oChannel.setReadable(true);
          p.setReadableFlag(true);
        }
      }

    }

  }

  /**
   * Same as setChannelReadableSynced but without the lock and without updating the pipeline flag,
   * so that flag can fall out of step with the channel.
   */
  public static void setChannelReadable(Channel oChannel, boolean bReadable) {
    if (oChannel == null) {
      return;
    }
    if (!bReadable) {
      if (oChannel.isReadable()) {
        oChannel.setReadable(false);
      }
    } else {
      if (!oChannel.isReadable()) {
        oChannel.setReadable(true);
      }
    }

  }

  /**
   * Returns a value in [0, nRand); inputs below 1024 are raised to 2048, so e.g. 500 yields 0 to
   * 2047.
   */
  private static long randomBelow(long nRand) {
    if (nRand < 1024) {
        nRand = 2048;
    }
    Random r = new Random();
    long nResult = r.nextInt((int)nRand);
    while (nResult > nRand) {
        r = new Random();
        nResult = r.nextInt((int)nRand);
    }
    return nResult;
  }

  /**
   * Returns 1024 bytes. The start is raised to at least 1024, then pulled back so that start +
   * 1024 fits in the file: a length of 1500 and a start of 2000 give a start of 476. A missing
   * file, or one shorter than 1024 bytes (the start goes negative), gives null, as does any read
   * error.
   */
  private static byte[] readFileChunk(String sFile, long nStartAt, int nReadLength) {
    File f = new File(sFile);
    if (!f.exists()) {
        return null;
    }
    if (nStartAt < 1024L) {
        nStartAt = 1024L;
    }
    if (nStartAt + 1024L > f.length()) {
        nStartAt -= nStartAt + 1024L - f.length();
        if (nStartAt < 0L) {
            return null;
        }
    }
    byte[] aRet = new byte[1024];
    FileInputStream fin = null;

    try {
        fin = new FileInputStream(f);
        FileChannel fc = fin.getChannel();
        fc.position(nStartAt);
        byte[] buf = new byte[1];
        // Reads one byte per call after positioning the channel; the range check above keeps all
        // 1024 reads inside the file.
        for (int a = 0; a < 1024; a++) {
            fin.read(buf);
            aRet[a] = buf[0];
        }
        fin.close();
    } catch (Exception ex) {
        if (fin != null) {
            try {
                fin.close();
            } catch (Exception ex1) {
            }
        }
        return null;
    }
    try {
        fin.close();
    } catch (Exception ex) {
    }
    return aRet;
  }

  /**
   * Picks a random start below length - 1024, stores it in nBegin[0] for the caller, then reads
   * the 1024-byte chunk there. Files under 1024 bytes give null. The stored value is the unclamped
   * one; fileMatchesBytesAt passes it through the same clamping in readFileChunk, so both read the
   * same bytes.
   */
  public static byte[] readFileTail(String obFile, long[] nBegin) {
    File f = new File(obFile);
    if (!f.exists() || f.length() < 1024L) {
        return null;
    }
    nBegin[0] = randomBelow(f.length() - 1024L);
    return readFileChunk(obFile, nBegin[0], 1024);
  }

  /**
   * True only when the 1024-byte chunk at nTail equals aBytes byte for byte. A negative nTail, a
   * null aBytes or one shorter than 1000, an unreadable chunk, or a length other than 1024 gives
   * false.
   */
  public static boolean fileMatchesBytesAt(String sFile, byte[] aBytes, long nTail) {
    if (nTail < 0L || aBytes == null || aBytes.length < 1000) {
        return false;
    }
    byte[] aTail = null;
    if ((aTail = readFileChunk(sFile, nTail, 1024)) == null
            || aTail.length != aBytes.length) {
        return false;
    }
    for (int a = 0; a < aTail.length; a++) {
        if (aTail[a] != aBytes[a]) {
            return false;
        }
    }
    return true;
  }

  /**
   * Joins each char's code plus nOffset with commas, e.g. ("AB", 1) gives "66,67"; an empty string
   * gives "".
   */
  public static String encodeCharCodes(String s, int nOffset) {
    String sRet = "";
    for (int a = 0; a < s.length(); a++) {
        sRet += (s.charAt(a) + nOffset) + ",";
    }
    return sRet.endsWith(",") ? sRet.substring(0, sRet.length() - 1) : sRet;
  }

  /**
   * Overwrites the file with aPatchFile; returns false when the file cannot be created or writing
   * throws.
   */
  public static boolean writeBytesToFile(String sFile, byte[] aPatchFile) {
    File f = new File(sFile);
    FileOutputStream fos = null;
    try {
        f.createNewFile();
        if (f.exists()) {
            fos = new FileOutputStream(f);
            fos.write(aPatchFile);
            fos.flush();
            fos.close();
        } else {
            Log.log("Error while creating file: " + sFile);
            return false;
        }
    } catch (IOException ioe) {
        try {
            if (fos != null) {
                fos.close();
            }
        } catch (Exception ec) {
        }
        return false;
    }
    return true;

  }

  /**
   * Keeps a per-user copy next to the source. Its path is sFile plus the lowercased OS user name
   * with '$', space and '%' removed, so user "Svc User$" gives the suffix "svcuser". A missing
   * copy is created and its path returned; an existing copy is compared by length and content, and
   * its path is returned only on a full match. Returns null for a missing source, a mismatch or an
   * error, and sFile itself when the copy cannot be created.
   */
  public static String copyFileToCache(String sFile) {
    String sUser = getOsUserName();
    sUser = replaceAll2(sUser, "$", "");
    sUser = replaceAll2(sUser, " ", "");
    sUser = replaceAll2(sUser, "%", "");
    String sNewPath = sFile + sUser.toLowerCase();
    File f0 = new File(sFile);
    if (!f0.exists()) {
        return null;
    }
    File f = new File(sNewPath);
    FileInputStream fin = null;
    try {
        fin = new FileInputStream(f0);
        if (!f.exists()) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
            } catch (Exception eRep) {
                Log.log("Unable to create: " + f);
                return sFile;
            }
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            try {
                byte[] bytes = new byte[4096];
                long nLen = f0.length();
                long nSumWritten = 0L;
                // The copy loop is bounded by the source length read before copying starts.
                while (nSumWritten < nLen) {
                    int nRead = fin.read(bytes);
                    bos.write(bytes, 0, nRead);
                    nSumWritten += (long)nRead;
                }
                bos.flush();
            } catch (Exception eRep) {
                try {
                    fos.close();
                } catch (Exception ex) {
                }
                try {
                    fin.close();
                } catch (Exception ex) {
                }
                try {
                    bos.close();
                } catch (Exception ex) {
                }
                return null;
            }
            try {
                fos.close();
            } catch (Exception ex) {
            }
            try {
                fin.close();
            } catch (Exception ex) {
            }
            try {
                bos.close();
            } catch (Exception r) {
            }
            return sNewPath;
        } else {
            // A length difference is enough to reject the existing copy without reading it.
            long nLen = f.length();
            if (f0.length() != nLen) {
                fin.close();
                return null;
            }
            // Both files are read in 4096-byte chunks side by side and compared byte by byte; the
            // first differing byte is logged and rejects the copy.
            byte[] bytes = new byte[4096];
            byte[] bytes2 = new byte[4096];
            FileInputStream fin2 = new FileInputStream(f);
            try {
                long nSumRead = 0L;
                while (nSumRead < nLen) {
                    int nRead = fin2.read(bytes);
                    nSumRead += (long)nRead;
                    fin.read(bytes2);
                    for (int a = 0; a < nRead; a++) {
                        if (bytes[a] != bytes2[a]) {
                            Log.log("Files content mismatch> " + bytes[a] + " > " + bytes2[a] + " > " + sNewPath);
                            fin.close();
                            fin2.close();
                            return null;
                        }
                    }
                }
            } catch (Exception ex) {
                try {
                    fin.close();
                } catch (Exception eRep) {
                }
                try {
                    fin2.close();
                } catch (Exception eRep) {
                }
                return null;
            }
            try {
                fin.close();
            } catch (Exception ex) {
            }
            try {
                fin2.close();
            } catch (Exception eRep) {
            }
            return sNewPath;
        }
    } catch (Exception ex) {
        try {
            if (fin != null) {
                fin.close();
            }
        } catch (Exception eRep) {
        }
        return null;
    }
  }

  /**
   * Asks the platform's login-module system class for the user name through reflection:
   * NTSystem.getName on Windows, or UnixSystem or SolarisSystem getUsername on Linux or Solaris,
   * using the method found by PollDispatch.findMethod. Any failure, such as the class being
   * absent, falls back to the user.name property and then to "dummy", so the result is never
   * empty.
   */
  private static String getOsUserName() {
    String sOS = System.getProperty("os.name").toLowerCase();
    Class<?> a = null;
    Object o = null;
    Method m = null;
    String sRet = "";
    String sPlugPrefix = "com.sun.security.auth.module.";
    String getPlugin = "getUsername";
    try {
        if (sOS.indexOf("windows") >= 0) {
            getPlugin = "getName";
            a = Class.forName(sPlugPrefix + "NTSystem");
            o = a.newInstance();
            m   = PollDispatch.findMethod(a, getPlugin);
        } else if (sOS.indexOf("linux") >= 0) {
            a = Class.forName(sPlugPrefix + "UnixSystem");
            o = a.newInstance();
            m   = PollDispatch.findMethod(a, getPlugin);
        } else if (sOS.indexOf("solaris") >= 0) {
            a = Class.forName(sPlugPrefix + "SolarisSystem");
            o = a.newInstance();
            m   = PollDispatch.findMethod(a, getPlugin);
        }
        if (a != null) {
            sRet = (String)m.invoke(o);
        }
    } catch (Exception ex) {
    }
    // Other operating systems leave a null, so they go straight to user.name.
    if (a == null || sRet == null || sRet.length() <= 0) {
        sRet = System.getProperty("user.name");
    }
    if (sRet == null || sRet.length() <= 0) {
        sRet = "dummy";
    }
    return sRet;
  }

  /**
   * Replaces the value of the first Host header in the raw head text s with sReplace, keeping the
   * old value's leading and trailing spaces. The name is matched as CR LF, any one char, then
   * "ost:" or "ost :", so both "Host" and "host" match. Returns s unchanged when there is no such
   * line, no line end after it, or an empty value.
   */
  public static String rewriteHostHeader(String s, String sReplace, Object[] a) {
    String sFields = s;
    String sFirst = "";
    int nHostOffset = s.indexOf("\r\n");
    if (nHostOffset >= 0) {
        nHostOffset += "\r\n".length();
        int nSearchFrom = nHostOffset;
        boolean bFound = false;
        nHostOffset = s.indexOf("ost:", nSearchFrom);
        if (nHostOffset == -1) {
            nHostOffset = s.indexOf("ost :", nSearchFrom);
            if (nHostOffset >= 0) {
                // Checks the two chars before the one that precedes "ost", which must be CR LF.
                bFound = s.substring(nHostOffset - 3, nHostOffset - 1).equals("\r\n");
            }
            if (bFound) {
                sFirst = s.substring(0, nHostOffset + "ost :".length());
                s = s.substring(nHostOffset + "ost :".length());
            } else {
                nHostOffset = -1;
            }
        } else if (s.substring(nHostOffset - 3, nHostOffset - 1).equals("\r\n")) {
            sFirst = s.substring(0, nHostOffset + "ost:".length());
            s = s.substring(nHostOffset + "ost:".length());
        } else {
            nHostOffset = -1;
        }
    }
    // nHostOffset is reused as the end of the value within the remaining text.
    if (nHostOffset >= 0 && (nHostOffset = s.indexOf("\r\n")) >= 0) {
        String sLastFields = s.substring(nHostOffset);
        String sTest = s.substring(0, nHostOffset);
        String sWebIDReal = sReplace;
        // Example: "GET / HTTP/1.1\r\nHost:  old \r\n\r\n" with "new" gives "GET /
        // HTTP/1.1\r\nHost:  new \r\n\r\n"; the spaces move from the trimmed value onto sReplace.
        while (sTest.startsWith(" ")) {
            sTest = sTest.substring(1);
            sReplace = " " + sReplace;
        }
        while (sTest.endsWith(" ")) {
            sTest = sTest.substring(0, sTest.length() - 1);
            sReplace = sReplace + " ";
        }
        if (sTest.length() > 0) {
            // When host maps are enabled, the map entry keyed by the replacement value before
            // padding is passed back in a[0], so callers must then pass an array with at least one
            // slot.
            if (NSIOServer.hostHeaderMapsEnabled) {
                Object[] rm = (Object[])NSIOServer.hostHeaderMaps.get(sWebIDReal);
                a[0] = rm;
            }
            return sFirst + sReplace + sLastFields;
        }
    }
    return sFields;
  }

  /**
   * Looks up Windows logon data for a web ID in webcredentials.ini, two levels above the base
   * directory under UserDesktop/files. Returns {WinUser, WinPassword, WinDomain} when the section
   * exists, user and password are non-empty, and sRequestPass equals a non-empty WebPassword.
   * Returns null when web logon is disabled, the ID is empty, the file, section or a required key
   * is missing, or NSIOServer.webLogonRetrieval is off.
   */
  public static String[] lookupWebCredentials(String sWebID, String sRequestPass) {
      if (NSIOServer.webLogonDisabled) {
          return null;
      }
      String[] aReplUrlChars = {"@", "*", "+", "=", "?", ",", ";", ":", "[", "]", "<", ">", "|"};
      String val = null;
      int nLen = sWebID.length();
      if (nLen <= 0) {
          return null;
      }
      boolean bSet = false;
      String sPass = "";
      String[] aRet = new String[3];
      aRet[0] = "";
      aRet[1] = "";
      aRet[2] = "";
      // The file is read only in the branch where sWebID contains one of the chars above. An ID
      // with none of them skips the lookup, and the method then returns three empty strings, or
      // null when retrieval is off. The first successful lookup breaks out of the loop.
      for (int a = 0; a < aReplUrlChars.length; a++) {
          int nPos = sWebID.indexOf(aReplUrlChars[a]);
          if (nPos >= 0) {
              try {
                  // One leading char is removed when it is in the list, e.g. "@user1" becomes
                  // "user1"; a listed char elsewhere in the ID leaves the ID as it is.
                  if (nPos == 0) {
                      sWebID = sWebID.substring(1);
                  } else {
                      String sChar = sWebID.substring(0, 1);
                      for (int b = 0; b < aReplUrlChars.length; b++) {
                          if (aReplUrlChars[b].equals(sChar)) {
                              sWebID = sWebID.substring(1);
                              b = aReplUrlChars.length;
                          }
                      }
                  }
                  String s = NSIOServer.fileSeparator;
                  val = NSIOServer.getBaseDirectory() + ".." + s + ".." + s + "UserDesktop" + s + "files" + s + "webcredentials.ini";
                  File f = new File(val);
                  nLen = sWebID.length();
                  if (f.exists() && nLen > 0) {
                      String sLowerContent = null;
                      long nModified = f.lastModified();
                      String sContent = NSIOServer.webCredentialsContent;
                      sLowerContent = NSIOServer.webCredentialsContentLower;
                      // The file is read again only when its modification time differs from the
                      // cached one, so an unchanged file costs one lastModified call.
                      if (nModified != NSIOServer.webCredentialsModified) {
                          String sNewContent = readFile(val);
                          // readFile decodes as windows-1252, so a UTF-8 or UTF-16 byte order mark
                          // shows up as BOM_UTF8 or BOM_UTF16. The file is then read again with
                          // the matching charset and any leftover mark chars, including U+FEFF,
                          // are stripped. Without a mark, leading control and non-ASCII chars are
                          // dropped.
                          if (sNewContent.startsWith(WebSocketUtil.BOM_UTF8)) {
                              sNewContent = readFileUtf8(val);
                              while (sNewContent.startsWith(WebSocketUtil.BOM_UTF8)) {
                                  sNewContent = sNewContent.substring(3);
                              }
                              while (sNewContent.length() > 0 && sNewContent.charAt(0) == '\ufeff') {
                                  sNewContent = sNewContent.substring(1);
                              }
                          } else if (sNewContent.startsWith(WebSocketUtil.BOM_UTF16)) {
                              sNewContent = readFileUtf16(val);
                              while (sNewContent.startsWith(WebSocketUtil.BOM_UTF16)) {
                                  sNewContent = sNewContent.substring(2);
                              }
                          } else {
                              char c;
                              while (sNewContent.length() > 0 && ((c = sNewContent.charAt(0)) < 32 || c > 126)) {
                                  sNewContent = sNewContent.substring(1);
                              }
                          }
                          // The timestamp is checked again under the lock, so only one thread
                          // replaces the cached text, and the content, its lowercase copy and the
                          // timestamp are published together.
                          synchronized (SocketPaths.oLockerGlobalSessions) {
                              if (nModified != NSIOServer.webCredentialsModified) {
                                  sContent = sNewContent;
                                  NSIOServer.webCredentialsModified = nModified;
                                  NSIOServer.webCredentialsContent = sContent;
                                  sLowerContent = sContent.toLowerCase();
                                  NSIOServer.webCredentialsContentLower = sLowerContent;
                                  // Offsets found in the lowercase copy are applied to the
                                  // original text, which holds only while both have the same
                                  // length; otherwise the original also serves for searching,
                                  // which makes the search case-sensitive.
                                  if (sContent.length() != sLowerContent.length()) {
                                      sLowerContent = sContent;
                                      NSIOServer.webCredentialsContentLower = sContent;
                                      // rare case (e.g. "ở" with diacritics for one letter)>
                                      // since we use lowerCase for humanreadable compatibility and use offsets in lowercase strings
                                      // we fallback to full sLowerContent string
                                  }
                              }
                          }
                      }
                      // Content that is empty after mark stripping gives null.
                      int nLenContent = sContent.length();
                      if (nLenContent <= 0) {
                          return null;
                      }
                      // The same length rule applies to the ID: if lowercasing changes its length,
                      // the original-case ID is used.
                      String sLocalWebID = sWebID.toLowerCase();
                      if (nLen != sLocalWebID.length()) {
                          sLocalWebID = sWebID;
                          // rare case (e.g. "ở" with diacritics for one letter)> since we use lowerCase
                      }
                      // The section header "[id]" must begin a line: after CR LF, at the very
                      // start, or after a lone LF or CR. nContentOffset ends up on the '['.
                      int nContentOffset = sLowerContent.indexOf("\r\n[" + sLocalWebID + "]");
                      if (nContentOffset >= 0) {
                          nContentOffset += "\r\n".length();
                      } else {
                          if (sLowerContent.startsWith("[" + sLocalWebID + "]")) {
                              nContentOffset = 0;
                          } else {
                              nContentOffset = sLowerContent.indexOf("\n[" + sLocalWebID + "]");
                              if (nContentOffset < 0) {
                                  nContentOffset = sLowerContent.indexOf("\r[" + sLocalWebID + "]");
                              }
                              if (nContentOffset >= 0) {
                                  nContentOffset++;
                              }
                          }
                      }
                      if (nContentOffset < 0) {
                          return null;
                      }
                      // cut off the following sections
                      int nSepStart = sLowerContent.indexOf("\r\n[", nContentOffset + ("[" + sLocalWebID + "]").length());
                      // The section ends at the next line starting with '['; the text from there
                      // on is cut and trailing CR and LF removed, so later keys cannot come from
                      // another section.
                      nSepStart = nSepStart == -1 ? sLowerContent.indexOf("\n[", nContentOffset + ("[" + sLocalWebID + "]").length())
                              : nSepStart;
                      if (nSepStart >= 0) {
                          sContent = sContent.substring(0, nSepStart);
                          while (sContent.endsWith("\r") || sContent.endsWith("\n")) {
                              sContent = sContent.substring(0, sContent.length() - 1);
                          }
                      }

                      // do all keys exist?
                      int nSepWebPassword = sContent.indexOf("\nWebPassword", nContentOffset + sLocalWebID.length());
                      // Keys are matched case-sensitively at line starts and must appear in the
                      // order WebPassword, WinUser, WinPassword, each searched after the previous
                      // one; any missing key gives null. The ++ moves each offset from the LF onto
                      // the key's first char.
                      if (nSepWebPassword < 0) {
                          return null;
                      } else {
                          nSepWebPassword++; // set pos to char
                      }
                      int nSepWinUser = sContent.indexOf("\nWinUser", nSepWebPassword + "WebPassword".length());
                      if (nSepWinUser < 0) {
                          return null;
                      } else {
                          nSepWinUser++; // set pos to char
                      }
                      // WebPassword's raw text runs from after its key name to the start of the
                      // WinUser line, so it still carries the "=" and the line end; both are
                      // removed below.
                      String sWebPassword = sContent.substring(nSepWebPassword + "WebPassword".length(), nSepWinUser);
                      int nSepWinPassword = sContent.indexOf("\nWinPassword", nSepWinUser + "WinUser".length());
                      if (nSepWinPassword < 0) {
                          return null;
                      } else {
                          nSepWinPassword++; // set pos to char
                      }
                      String sWinUser = sContent.substring(nSepWinUser + "WinUser".length(), nSepWinPassword);

                      // WinDomain is optional; when present, its value is everything after its
                      // first '=' up to the end of the section.
                      int nSepWinUDomain = sContent.indexOf("\nWinDomain", nSepWinPassword + "WinPassword".length());
                      String sWinDomain = "";
                      if (nSepWinUDomain >= 0) {
                          nSepWinUDomain++; // set pos to char
                          String sWinDomainNew = sContent.substring(nSepWinUDomain);
                          int nOffsetWinDomain = sWinDomainNew.indexOf("=");
                          if (nOffsetWinDomain >= 0) {
                              sWinDomain = sWinDomainNew.substring(nOffsetWinDomain + 1);
                          } else {
                              sWinDomain = "";
                          }
                      }

                      // WinPassword ends at the next LF after its key, or at the end of the
                      // section when it is the last line.
                      int nSepDomainEnd = sContent.indexOf("\n", nSepWinPassword + "WinPassword".length());
                      String sWinPassword = "";
                      if (nSepDomainEnd >= 0) {
                          sWinPassword = sContent.substring(nSepWinPassword + "WinPassword".length(), nSepDomainEnd);
                      } else {
                          sWinPassword = sContent.substring(nSepWinPassword + "WinPassword".length());
                      }

                      // Each required value must contain '=' and is what follows the first one, so
                      // "WinUser = u" gives " u", whose leading space is trimmed below.
                      int nOffsetWebPassword = sWebPassword.indexOf("=");
                      int nOffsetWinUser = sWinUser.indexOf("=");
                      int nOffsetWinPassword = sWinPassword.indexOf("=");

                      if (nOffsetWebPassword == -1 || nOffsetWinUser == -1 || nOffsetWinPassword == -1) {
                          return null;
                      }

                      sWebPassword = sWebPassword.substring(nOffsetWebPassword + 1);
                      sWinUser = sWinUser.substring(nOffsetWinUser + 1);
                      sWinPassword = sWinPassword.substring(nOffsetWinPassword + 1);

                      // Leading and trailing spaces are trimmed only from user and domain;
                      // passwords keep their spaces and lose only CR and LF line ends.
                      while (sWinUser.startsWith(" ")) {
                          sWinUser = sWinUser.substring(1);
                      }
                      while (sWinDomain.startsWith(" ")) {
                          sWinDomain = sWinDomain.substring(1);
                      }

                      // Line ends are stripped in passes, CR LF pairs, then LFs, then CRs, so a
                      // mixed ending such as "\r\n\n" is fully removed.
                      while (sWebPassword.endsWith("\r\n")) {
                          sWebPassword = sWebPassword.substring(0, sWebPassword.length() - 2);
                      }
                      while (sWinUser.endsWith("\r\n")) {
                          sWinUser = sWinUser.substring(0, sWinUser.length() - 2);
                      }
                      while (sWinPassword.endsWith("\r\n")) {
                          sWinPassword = sWinPassword.substring(0, sWinPassword.length() - 2);
                      }
                      while (sWinDomain.endsWith("\r\n")) {
                          sWinDomain = sWinDomain.substring(0, sWinDomain.length() - 2);
                      }

                      while (sWebPassword.endsWith("\n")) {
                          sWebPassword = sWebPassword.substring(0, sWebPassword.length() - 1);
                      }
                      while (sWinUser.endsWith("\n")) {
                          sWinUser = sWinUser.substring(0, sWinUser.length() - 1);
                      }
                      while (sWinPassword.endsWith("\n")) {
                          sWinPassword = sWinPassword.substring(0, sWinPassword.length() - 1);
                      }
                      while (sWinDomain.endsWith("\n")) {
                          sWinDomain = sWinDomain.substring(0, sWinDomain.length() - 1);
                      }

                      while (sWebPassword.endsWith("\r")) {
                          sWebPassword = sWebPassword.substring(0, sWebPassword.length() - 1);
                      }
                      while (sWinUser.endsWith("\r")) {
                          sWinUser = sWinUser.substring(0, sWinUser.length() - 1);
                      }
                      while (sWinPassword.endsWith("\r")) {
                          sWinPassword = sWinPassword.substring(0, sWinPassword.length() - 1);
                      }
                      while (sWinDomain.endsWith("\r")) {
                          sWinDomain = sWinDomain.substring(0, sWinDomain.length() - 1);
                      }
                      while (sWinUser.endsWith(" ")) {
                          sWinUser = sWinUser.substring(0, sWinUser.length() - 1);
                      }
                      while (sWinDomain.endsWith(" ")) {
                          sWinDomain = sWinDomain.substring(0, sWinDomain.length() - 1);
                      }

                      // Example: a section "[user1]", "WebPassword=pw", "WinUser=u",
                      // "WinPassword=wp", "WinDomain=d" sets sPass to "pw" and fills
                      // {"u","wp","d"}.
                      String sWinUserGui = sWinUser;
                      String sWinPasswordGui = sWinPassword;
                      if (sWinUserGui.length() > 0 && sWinPasswordGui.length() > 0) {
                          sPass = sWebPassword;
                          aRet[0] = sWinUserGui;
                          aRet[1] = sWinPasswordGui;
                          aRet[2] = sWinDomain;
                          bSet = true;
                          break;
                      } else {
                          return null;
                      }
                  } else {
                      return null;
                  }
              } catch (Exception F) {
                  // Any exception during the lookup, such as an index out of range on malformed
                  // text, gives null.
                  return null;
              }

          }
      }
      // An empty WebPassword skips the comparison, so any sRequestPass is accepted for that
      // section.
      if (bSet && sPass.length() > 0) {
          if (!sPass.equals(sRequestPass)) {
              return null;
          }
      }
      // With retrieval off, the credentials are withheld even after a matching password.
      if (!NSIOServer.webLogonRetrieval) {
          aRet = null;
      }
      return aRet;

  }

  /**
   * Both strings are encoded as UTF-8, and the result has one byte per content byte.
   */
  public static byte[] xorBytes(String s, String sPass) throws UnsupportedEncodingException {
    byte[] aContent = s.getBytes("UTF-8");
    byte[] aPass = sPass.getBytes("UTF-8");
    byte[] aRet = new byte[aContent.length];
    for (int a = 0; a < aContent.length; a++) {
        for (int b = 0; b < aPass.length; b++) {
            aRet[a] = (byte)(aContent[a] ^ aPass[b]);
        }
    }
    return aRet;
  }

  /**
   * Reads the whole file into an array sized from its length, looping because one read may return
   * fewer bytes. Returns null when the file is missing, a read fails, or fewer bytes arrive than
   * the length promised, e.g. when the file shrinks during the read.
   */
  public static byte[] readFileBytes(String sFile) {
    File file = new File(sFile);
    if (!file.exists()) {
        return null;
    }
    byte[] bytes = new byte[(int)file.length()];
    InputStream is = null;
    int offset = 0;
    try {
        int count = 0;
        is = new FileInputStream(file);
        while (offset < bytes.length && (count = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += count;
        }
    } catch (Exception ex) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException ex1) {
        }
        return null;
    }
    finally {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException ex) {
        }
    }
    try {
        is.close();
    } catch (IOException ex) {
    }
    if (offset < bytes.length) {
        return null;
    }
    return bytes;
  }

  /**
   * A leading '/' makes the lookup absolute from the class path root instead of relative to
   * SocketPaths' package. Reads in 16 KiB blocks; returns null when the resource is missing or
   * reading fails.
   */
  public static byte[] readResourceBytes(String sResource) {
    if (!sResource.startsWith("/")) {
        sResource = "/" + sResource;
    }
    InputStream in = SocketPaths.class.getResourceAsStream(sResource);
    if (in == null) {
        return null;
    }

    ByteArrayOutputStream out;
    try {
        out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int bytesRead;
        while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
        out.flush();
        in.close();
    } catch (Exception e) {
        try {
            in.close();
        } catch (Exception ec) {
        }
        return null;
    }
    return out.toByteArray();
  }

  /**
   * URL-decodes the text piece by piece between '+' chars and joins the pieces with '+' again, so
   * literal '+' separators survive instead of becoming spaces as URLDecoder would make them. Each
   * piece is tried as UTF-8, then Cp1252, and a piece that fails both stays as it was. Example:
   * "a%20b+c" gives "a b+c".
   */
  public static String decodeUrlParams(String sParams) {
    int nLastOffset = sParams.indexOf("+");
    String s = sParams;
    if (nLastOffset >= 0) {
        String sLeft = sParams.substring(0, nLastOffset);
        String sRest = sParams.substring(nLastOffset + 1);
        String[] aParts = new String[2];
        aParts[0] = sLeft;
        aParts[1] = sRest;
        int nPart = 1;
        // The array grows by one for each further '+': "x+y+z" yields ["x","y","z"], and "a++b"
        // keeps an empty middle piece.
        while ((nLastOffset = sRest.indexOf("+")) >= 0) {
            sLeft = sRest.substring(0, nLastOffset);
            aParts[nPart++] = sLeft;
            String[] aPartsTmp = new String[aParts.length+1];
            for (int a=0; a<aParts.length; a++) {
                aPartsTmp[a] = aParts[a];
            }
            aParts = aPartsTmp;
            sRest = sRest.substring(nLastOffset+1);
            aParts[aParts.length-1] = sRest;
        }
        s = "";
        for (int a=0; a<aParts.length; a++) {
            if (aParts[a].length()>0) {
                try {
                    aParts[a] = URLDecoder.decode(aParts[a], "UTF-8");
                } catch (Exception ex) {
                    try {
                        aParts[a] = URLDecoder.decode(aParts[a], "Cp1252");
                    } catch (Exception ex1) {
                        //
                    }
                }
            }
            s +=aParts[a]+"+";
        }
        // Removes the '+' added after the last piece.
        if (s.endsWith("+")) {
            s = s.substring(0, s.length()-1);
        }
    } else {
        // single part: decode the full string
        try {
            s = URLDecoder.decode(sParams, "UTF-8");
        } catch (Exception ex) {
            try {
                s = URLDecoder.decode(sParams, "Cp1252");
            } catch (Exception ex1) {
                //
            }
        }
    }
    return s;
  }

  /**
   * Builds an HTML fragment of Java advice; judging by the messages each branch emits,
   * avoidServerVm serves as the 64-bit VM flag. The cases are checked in order. A 32-bit VM on
   * 64-bit Windows gets install steps with a suggested java.exe path, and a 64-bit VM with nFreeM
   * + nTotalM below 900 gets low-memory advice. Any other 32-bit VM gets an OS upgrade note.
   * Otherwise an all-good note follows with update steps, mentioning TLS 1.3 when javaVersion is
   * below 11.
   */
  public static String buildMemoryWarningHtml(long nFreeM, long nTotalM) {
    String sDownloadBuild = "";
    boolean bIsServerVM = NSIOServer.avoidServerVm;
    boolean bIsWindows64 = NSIOServer.isWindows64;
    if (bIsWindows64 && !bIsServerVM) {
        sDownloadBuild += "<br /><br />\r\n" +
                "<b><font color=\"red\">You run Java 32bit on Windows64 system - urgently install Java64 bit to fix your memory issues!</font></b>\r\n" +
                "<br /><br />\r\n";
        sDownloadBuild += "1. navigate wished bundle and download latest Open Java JDK, as example<br />\r\n"
                + "&nbsp;&nbsp;&nbsp;&nbsp;either <a target=\"_blank\" href=\"https://docs.aws.amazon.com/corretto/latest/corretto-11-ug/downloads-list.html\">Amazon Corretto JDK 64bit</a><br />\r\n"
                + "&nbsp;&nbsp;&nbsp;&nbsp;or <a target=\"_blank\" href=\"https://adoptopenjdk.net/index.html?variant=openjdk11\">Adopt OpenJDK 64bit</a><br />\r\n"
                + "&nbsp;&nbsp;&nbsp;&nbsp;or <a target=\"_blank\" href=\"https://www.bell-sw.com/pages/java-11.0.3\">Liberica JDK 64bit</a><br />\r\n"
                + "&nbsp;&nbsp;&nbsp;&nbsp;or <a target=\"_blank\" href=\"https://www.azul.com/downloads/zulu/zulu-windows/\">Azul Zulu JDK 64bit</a><br />\r\n"
                + "&nbsp;&nbsp;&nbsp;&nbsp;or <a target=\"_blank\" href=\"https://jdk.java.net/\">Oracle Java JDK 64bit</a><br />\r\n";
        sDownloadBuild += "<br />2. unpack it so that you get similar folder/file structure as in example below<br />\r\n";
        // For the suggested path, a base directory ending in Clients/webserver/ is taken two
        // levels up and canonicalized. If the result still ends that way, or canonicalizing fails,
        // NSIOServer.javaPaths[1] is shown instead. Otherwise Java/bin/ is added as needed, e.g.
        // base "C:\App\Clients\webserver\" gives "C:\App\Java\bin\java.exe".
        String sJavaFolder = NSIOServer.getBaseDirectory();
        String s = NSIOServer.fileSeparator;
        if (sJavaFolder.endsWith(s + "Clients" + s + "webserver" + s)) {
            sJavaFolder += ".." + s + ".." + s;
            try {
                File fJava64 = new File(sJavaFolder);
                sJavaFolder = fJava64.getCanonicalPath();
                if (sJavaFolder.length() > 0 && !sJavaFolder.endsWith(s)) {
                    sJavaFolder += s;
                }
                if (sJavaFolder.endsWith(s + "Clients" + s + "webserver" + s)) {
                    sJavaFolder = "";
                }
            } catch (Exception ex) {
                sJavaFolder = "";
            }
        } else {
            sJavaFolder = "";
        }
        if (sJavaFolder.length() <= 0) {
            sDownloadBuild += "&nbsp;&nbsp;&nbsp;&nbsp;<b>" + NSIOServer.javaPaths[1] + "</b><br />\r\n";
        } else {
            // A path already ending in Java/ only gets bin/ added; one ending in Java/bin/ is left
            // as it is.
            if (sJavaFolder.endsWith(s + "Java" + s)) {
                sJavaFolder += "bin" + s;
            }
            if (!sJavaFolder.endsWith(s + "Java" + s + "bin" + s)) {
                sJavaFolder += "Java" + s + "bin" + s;
            }
            sDownloadBuild += "&nbsp;&nbsp;&nbsp;&nbsp;<b>" + sJavaFolder + "java.exe</b><br />\r\n";
        }
        sDownloadBuild += "<br />3. <b>restart HTML5 server</b> via GUI to make this change effective - go sure you have restarted HTML5 server!<br />\r\n";
        sDownloadBuild += "&nbsp;&nbsp;&nbsp;&nbsp;(you can but you do not need to deinstall Java-32-bit since Java-64-bit will be preferred instead its 32-bit predecessor)\r\n";
    } else if (bIsServerVM && (nFreeM + nTotalM) < 900L) {
        // low memory on 64bit Java
        sDownloadBuild += "<br /><br />\r\n" +
                "<b><font color=\"red\">You run Java 64bit on Windows64 system, but memory amount is low - you should install more RAM!</font></b>\r\n" +
                "<br /><br />\r\n";
        // Reached for a 64-bit VM, since the branch above handles the 32-bit VM on 64-bit Windows,
        // when free plus total memory is below 900.
        sDownloadBuild += "As workaround you can add -XX:+AggressiveHeap to Java run path.<br />\r\n";
        sDownloadBuild += "Usually Java computes usable memory so: Free-Physical-RAM / 4 = 25%, but with -XX:+AggressiveHeap Java will try to allocate 50% of your free physical RAM. <br />\r\n";
        sDownloadBuild += "This is not a solution but workaround since your other applications will get lesser RAM when Java begins to consume available free memory.<br />\r\n";
    } else if (!bIsServerVM) {
        // Any remaining 32-bit VM, that is, one not on 64-bit Windows.
        sDownloadBuild += "<br /><br />\r\n" +
                "<b><font color=\"red\">You run Java 32bit on Windows32 system - you should upgrade your Windows32 system to Windows64 bit!</font></b>\r\n" +
                "<br /><br />\r\n";
        sDownloadBuild += "As workaround you can add -XX:+AggressiveHeap to Java run path.<br />\r\n";
        sDownloadBuild += "Usually Java computes usable memory so: Free-Physical-RAM / 4 = 25%, but with -XX:+AggressiveHeap Java will try to allocate 50% of your free physical RAM. <br />\r\n";
        sDownloadBuild += "This is not a solution but workaround since your other 32bit applications will get lesser RAM when Java begins to consume available free memory.<br />\r\n";
    } else {
        // A 64-bit VM with enough memory.
        sDownloadBuild += "<br /><br />\r\n" +
                "<b><font color=\"green\">You run Java 64bit on Windows64 system - everything looks good!</font></b>\r\n";
        if (NSIOServer.javaVersion < 11.0d) {
            sDownloadBuild += "<br /><br /><br /><br />\r\n" +
                    "<b><font color=\"blue\">However for enabling TLS1.3 support you should install at least Java 11 JDK 64bit</font></b>\r\n";
        } else {
            sDownloadBuild += "<br /><br /><br /><br />\r\n" +
                    "<b><font color=\"blue\">However for latest Java updates and patches you should check links below</font></b>\r\n";
        }
        sDownloadBuild += "<br /><br />\r\n";
        sDownloadBuild += "1. navigate wished bundle and download latest Open Java JDK, as example<br />\r\n"
                + "&nbsp;&nbsp;&nbsp;&nbsp;either <a target=\"_blank\" href=\"https://docs.aws.amazon.com/corretto/latest/corretto-11-ug/downloads-list.html\">Amazon Corretto JDK 64bit</a><br />\r\n"
                + "&nbsp;&nbsp;&nbsp;&nbsp;or <a target=\"_blank\" href=\"https://adoptopenjdk.net/index.html?variant=openjdk11\">Adopt OpenJDK 64bit</a><br />\r\n"
                + "&nbsp;&nbsp;&nbsp;&nbsp;or <a target=\"_blank\" href=\"https://www.bell-sw.com/pages/java-11.0.3\">Liberica JDK 64bit</a><br />\r\n"
                + "&nbsp;&nbsp;&nbsp;&nbsp;or <a target=\"_blank\" href=\"https://www.azul.com/downloads/zulu/zulu-windows/\">Azul Zulu JDK 64bit</a><br />\r\n"
                + "&nbsp;&nbsp;&nbsp;&nbsp;or <a target=\"_blank\" href=\"https://jdk.java.net/\">Oracle Java JDK 64bit</a><br />\r\n";
        sDownloadBuild += "<br />2. unpack it so that you get similar folder/file structure as in example below<br />\r\n";
        // Same path derivation as in the first branch.
        String sJavaFolder = NSIOServer.getBaseDirectory();
        String s = NSIOServer.fileSeparator;
        if (sJavaFolder.endsWith(s + "Clients" + s + "webserver" + s)) {
            sJavaFolder += ".." + s + ".." + s;
            try {
                File fJava64 = new File(sJavaFolder);
                sJavaFolder = fJava64.getCanonicalPath();
                if (sJavaFolder.length() > 0 && !sJavaFolder.endsWith(s)) {
                    sJavaFolder += s;
                }
                if (sJavaFolder.endsWith(s + "Clients" + s + "webserver" + s)) {
                    sJavaFolder = "";
                }
            } catch (Exception ex) {
                sJavaFolder = "";
            }
        } else {
            sJavaFolder = "";
        }

        if (sJavaFolder.length() <= 0) {
            sDownloadBuild += "&nbsp;&nbsp;&nbsp;&nbsp;<b>" + NSIOServer.javaPaths[1] + "</b><br />\r\n";
        } else {
            if (sJavaFolder.endsWith(s + "Java" + s)) {
                sJavaFolder += "bin" + s;
            }
            if (!sJavaFolder.endsWith(s + "Java" + s + "bin" + s)) {
                sJavaFolder += "Java" + s + "bin" + s;
            }
            sDownloadBuild += "&nbsp;&nbsp;&nbsp;&nbsp;<b>" + sJavaFolder + "java.exe</b><br />\r\n";
        }
        sDownloadBuild += "<br />3. <b>restart HTML5 server</b> via GUI to make this change effective - go sure you have restarted HTML5 server!<br />\r\n";
    }
    return sDownloadBuild;
  }

  /**
   * Keeps only the part after the last backslash, replaces \ / ' " @ * # with '_', and turns each
   * leading or trailing space into '_'. Example: "C:\dir\ my@file " gives "_my_file_", and
   * "a/b.txt" gives "a_b.txt", since forward slashes are replaced rather than used as cut points.
   */
  public static String sanitizeFileName(String sFileName) {
    int i = sFileName.lastIndexOf("\\");
    if (i >= 0) {
        sFileName = sFileName.substring(i + 1);
    }
    String[] aInvalid = new String[7];
    aInvalid[0] = "\\";
    aInvalid[1] = "/";
    aInvalid[2] = "'";
    aInvalid[3] = "\"";
    aInvalid[4] = "@";
    aInvalid[5] = "*";
    aInvalid[6] = "#";
    for (int a = 0; a < aInvalid.length; a++) {
        if (sFileName.indexOf(aInvalid[a]) >= 0) {
            sFileName = replaceAll2(sFileName, aInvalid[a], "_");
        }
    }
    String sNewFileName = "";
    // Each removed space is put back as one '_', so the name keeps its length.
    while (sFileName.length() > 0 && sFileName.startsWith(" ")) {
        sFileName = sFileName.substring(1);
        sNewFileName = sNewFileName + "_";
    }
    sFileName = sNewFileName + sFileName;
    sNewFileName = "";
    while (sFileName.length() > 0 && sFileName.endsWith(" ")) {
        sFileName = sFileName.substring(0, sFileName.length() - 1);
        sNewFileName = sNewFileName + "_";
    }
    sFileName += sNewFileName;
    return sFileName;
  }

  /**
   * Like java.lang.String.indexOf() but for byte arrays
   * @param whatarray byte array to search through
   * @param what what to search for
   * @param offset offset to start searching; 0 will search through all of <code>whatarray</code>
   * @return index of first occurance of <code>what</code> or -1 for not found
   */
  public static int indexOfBytes(final byte[] whatarray, final byte[] what, int offset) {
      // Rejects empty inputs and patterns longer than whatarray.length - offset.
      if (what.length <= 0 || whatarray.length <= 0 || what.length > (whatarray.length - offset)) {
          return -1;
      }
      // A single byte is found by a plain linear scan.
      if (what.length == 1) {
          final byte firstbyte = what[0];
          while (offset < whatarray.length) {
              if (whatarray[offset] == firstbyte) {
                  return offset;
              }
              offset++;
          }
          return -1;
      }

      // stopoffset keeps offset + lastindex inside the array: a length of 10 and a 3-byte pattern
      // give lastindex 2 and stop 8, so offsets 0 to 7 are tried and the last window covers 7 to
      // 9.
      final int lastindex = what.length - 1;
      final int stopoffset = whatarray.length - lastindex;
      final byte firstbyte = what[0];
      final byte lastbyte = what[lastindex];

      while(offset < stopoffset) {
          // The first and last bytes are compared before the middle, so most non-matching windows
          // are rejected after two comparisons; indexes 1 to lastindex - 1 are checked only after
          // that.
          if (whatarray[offset] == firstbyte
                   && whatarray[offset + lastindex] == lastbyte) {

              boolean found = true;
              for (int i = 1; i < lastindex;) {
                  if (whatarray[offset + i] != what[i]) {
                      found = false;
                      break;
                  }
                  i++;
              }
              if (found) {
                  return offset;
              }
          }

          offset++;
      }

      return -1;
  }

  /**
   * Like java.lang.String.indexOf() but for byte arrays with ability to limit range
   * @param whatarray byte array to search through
   * @param what what to search for
   * @param offset offset to start searching; 0 will search through all of <code>whatarray</code>
   * @param until range end; for unlimited search pass <code>whatarray.length</code>
   * @return index of first occurance of <code>what</code> or -1 for not found
   */
  public static int indexOfBytesInRange(final byte[] whatarray, final byte[] what, int offset, final int until) {
      // Same search as indexOfBytes, but the whole match must end before until, which is
      // exclusive; an until at or before offset gives -1.
      if (what.length <= 0 || whatarray.length <= 0 || what.length > (until - offset) || until <= offset) {
          return -1;
      }
      if (what.length == 1) {
          final byte firstbyte = what[0];
          while (offset < until) {
              if (whatarray[offset] == firstbyte) {
                  return offset;
              }
              offset++;
          }
          return -1;
      }

      final int lastindex = what.length - 1;
      // Example: an until of 10 and a 3-byte pattern give stop 8, so a match can start at 7 at the
      // latest.
      final int stopoffset = until - lastindex;
      final byte firstbyte = what[0];
      final byte lastbyte = what[lastindex];

      while(offset < stopoffset) {
          if (whatarray[offset] == firstbyte
                   && whatarray[offset + lastindex] == lastbyte) {

              boolean found = true;
              for (int i = 1; i < lastindex;) {
                  if (whatarray[offset + i] != what[i]) {
                      found = false;
                      break;
                  }
                  i++;
              }
              if (found) {
                  return offset;
              }
          }

          offset++;
      }

      return -1;
  }

  /**
   * Searches backward for the last match that ends at or before offset, an exclusive end, with
   * offset -1 standing for the whole array. Example: a 10-byte array, offset -1 and a 3-byte
   * pattern start at 7 and move down to 0.
   */
  public static int lastIndexOfBytes(final byte[] whatarray, final byte[] what, int offset) {
      if (offset == -1) {
          // -1 searches from the end
          offset = whatarray.length;
      }
      // A pattern longer than offset cannot fit before it.
      if (what.length <= 0 || whatarray.length <= 0 || what.length > offset) {
          return -1;
      }
      // A single byte is scanned from offset - 1 downward.
      if (what.length == 1) {
          final byte firstbyte = what[0];
          offset--;
          while (offset >= 0) {
              if (whatarray[offset] == firstbyte) {
                  return offset;
              }
              offset--;
          }
          return -1;
      }

      final int lastindex = what.length-1;
      offset = offset - what.length;
      final byte firstbyte = what[0];
      final byte lastbyte = what[lastindex];

      while(offset >= 0) {
          if (whatarray[offset] == firstbyte
                   && whatarray[offset + lastindex] == lastbyte) {

              boolean found = true;
              for (int i = 1; i < lastindex;) {
                  if (whatarray[offset + i] != what[i]) {
                      found = false;
                      break;
                  }
                  i++;
              }
              if (found) {
                  return offset;
              }
          }

          offset--;
      }

      return -1;
  }

  /**
   * Like <code>indexOfBytes</code> but matching at specified offset of <code>whatarray</code>
   * @see indexOfBytes
   * @return true if matched; false if not or passed arrays were empty
   */
  public static boolean matchesBytesAt(final byte[] whatarray, final byte[] what, final int offset) {
      if (what.length <= 0 || whatarray.length <= 0 || what.length > whatarray.length - offset) {
          return false;
      }

      // Compares only at offset, with no scanning: first byte, then last byte, then the middle.
      // Empty arrays and patterns that would run past the end give false.
      if (whatarray[offset] == what[0]) {
          // at least the first byte is same, so continue

          if (what.length == 1) {
              // we have only 1 byte to match, so we are done already
              return true;
          }

          final int lastindex = what.length-1;
          if (offset < whatarray.length - lastindex) {
              if (whatarray[offset + lastindex] == what[lastindex]) {
                  // last byte is same

                  boolean found = true;
                  for (int i = 1; i < lastindex;) {
                      if (whatarray[offset + i] != what[i]) {
                          found = false;
                          break;
                      }
                      i++;
                  }
                  if (found) {
                      return true;
                  }
              }
          }
      }

      return false;
  }

  /**
   * end is exclusive, and equal offset and end give "". An empty or unsupported charset name falls
   * back to the platform default charset.
   */
  public static String bytesToString(final byte[] whatarray, final int offset, final int end, final String charset) {
      if (end == offset) {
          return "";
      }

      if (charset.length() > 0) {
          try {
              return new String(whatarray, offset, end-offset, charset);
          } catch (UnsupportedEncodingException ex) {}
      }

      return new String(whatarray, offset, end-offset);
  }

  /**
   * Adds CORS headers only when NSIOServer.corsOrigin is set and resolves to a non-empty origin.
   * Vary: Origin is added for a specific origin because the header value then depends on the
   * request, so caches must key on Origin; "*" does not vary.
   */
  public static void addCorsHeader(HttpRequest request, ChannelHandlerContext ctx, HttpResponse response) {
      String sCorsHost = "";
      if (NSIOServer.corsOrigin.length() > 0) {
        String sSetHeader = "Access-Control-Allow-Origin";
        sCorsHost = resolveOrigin(sCorsHost, request, ctx,
                NSIOServer.corsOrigin);
        if (sCorsHost.length() > 0) {
          response.headers().add(sSetHeader, sCorsHost);
          if (!sCorsHost.equals("*")) {
            response.headers().add("Vary", "Origin");
          }
        }
      }
  }
  
  public static String resolveOrigin(String sCorsHost, HttpRequest request, ChannelHandlerContext ctx, String sCorsHostOrig) {
    if (sCorsHostOrig.equals("+")) {
        boolean bFound = false;
        try {
            String sReferer = request.headers().get("Origin");
            if (sReferer != null && sReferer.length() > 0) {
                bFound = true;
            } else {
                sReferer = request.headers().get("Host");
                if (sReferer != null && sReferer.length() > 0) {
                    bFound = true;
                }
            }
            if (bFound && sReferer != null && sReferer.length() > 0) {
                sCorsHost = sReferer;
                if (!sCorsHost.equals("*") && !sCorsHost.startsWith("https://") && !sCorsHost.startsWith("http://")) {
                    if (ctx != null && ((HttpPipeline)ctx.getPipeline()).sslPort > 0) {
                        sCorsHost = "https://" + sCorsHost;
                    } else {
                        sCorsHost = "http://" + sCorsHost;
                    }
                }
            }
        } catch (Exception ex) {
        }
    } else if (sCorsHostOrig.length() > 0) {
        sCorsHost = sCorsHostOrig;
        if (!sCorsHost.equals("*") && !sCorsHost.startsWith("https://") && !sCorsHost.startsWith("http://")) {
            if (ctx != null && ((HttpPipeline)ctx.getPipeline()).sslPort > 0) {
                sCorsHost = "https://" + sCorsHost;
            } else {
                sCorsHost = "http://" + sCorsHost;
            }
        }
    }
    return sCorsHost;

  }

  /**
   * Captures the printed stack trace, causes included, as one string.
   */
  public static String stackTraceToString(Throwable e) {
      StringWriter errors = new StringWriter();
      e.printStackTrace(new PrintWriter(errors));
      return errors.toString();
  }

  /**
   * Compares the two values only when the user-agent check is on.
   */
  public static boolean matchesIfEnabled(String s0, String s1) {
      if (!NSIOServer.userAgentCheck) {
          // always match if disabled
          return true;
      } else {
          return s0.equals(s1);
      }

  }

  /**
   * Passes when the request's Referer and the referer stored on the connection are both absent or
   * equal; one present and one absent fails. A reading error counts as absent.
   */
  public static boolean checkReferer(HttpPipeline cs, HttpRequest request) {
    if (!NSIOServer.refererCheckEnabled) {
        // ignore if configured
        return true;
    }
    String sGivenReferer = null;
    try {
        sGivenReferer = request.headers().get("Referer");
    } catch (Exception fE) {
        // ignore reading error
    }

    String sStoredReferer = cs.referer;
    if ((sGivenReferer == null && sStoredReferer == null)
        || (sGivenReferer != null
            && sStoredReferer != null
            && sGivenReferer.equals(sStoredReferer)))  {
        return true;
    } else {
        return false;
    }

  }

  /**
   * Exact token comparison, skipped when token checking is off.
   */
  public static boolean checkOriginEquals(String token, String sTokenGiven) {
    if (!NSIOServer.tokenCheckEnabled) {
        // ignore if configured
        return true;
    } else {
        return token.equals(sTokenGiven);
    }

  }

  /**
   * Compares against the token stored on the pipeline of ctx.
   */
  public static boolean checkPipelineToken(ChannelHandlerContext ctx, String token) {
    if (!NSIOServer.tokenCheckEnabled) {
        return true;
    } else {
        HttpPipeline p = (HttpPipeline) ctx.getPipeline();
        return p.token.equals(token);
    }
  }

  /**
   * Exact comparison gated by the same forwarded-IP flag that getClientIp uses.
   */
  public static boolean checkHeaderFlag(String s0, String s1) {
    if (!NSIOServer.xIpForwardHeaderMatch) {
        // ignore if configured
        return true;
    } else {
        return s0.equals(s1);
    }
  }

  /**
   * Compares sIP with the normalized proxy-header address list from getClientIp.
   */
  public static boolean checkClientIp(HttpRequest request, String sIP) {
    if (!NSIOServer.xIpForwardHeaderMatch) {
        // ignore if configured
        return true;
    } else {
        return WebSocketUtil.getClientIp(request).equals(sIP);
    }
  }

  public static String getClientIp(HttpRequest request) {
    if (request == null || !NSIOServer.xIpForwardHeaderMatch) {
        // we use proxy headers only if enabled
        return "";
    }
    String sRealIP = "";
    try {
        sRealIP = request.headers().get("X-Real-IP");
    } catch (Exception e) {
    }
    if (sRealIP == null) {
        sRealIP = "";
    }
    if (request != null && sRealIP.length() > 0) {
        // Each comma-separated entry is trimmed and port-stripped; entries of two chars or fewer
        // are dropped.
        String[] aParts = sRealIP.split(",");
        sRealIP = "";
        for (int a=0; a<aParts.length; a++) {
            while (aParts[a].startsWith(" ")) {
                aParts[a]  = aParts[a].substring(1);
            }
            while (aParts[a].endsWith(" ")) {
                aParts[a]  = aParts[a].substring(0, aParts[a].length()-1);
            }
            if (aParts[a].startsWith("[")) {
                int nPos = aParts[a].lastIndexOf("]");
                int nPortPos = aParts[a].lastIndexOf(":");
                // Bracketed IPv6 loses its ":port" only when something follows "]" and the last
                // colon comes after it: "[::1]:8080" gives "[::1]", brackets kept.
                if (nPos != aParts[a].length()-1) {
                    if (nPortPos>0&&nPos<nPortPos) {
                        // remove port suffix
                        aParts[a] = aParts[a].substring(0, nPortPos);
                    }
                }
            } else {
                // Servers are allowed to omit octets containing "0" in IPv6 notation
                // only remove port suffix if single colon(=IPv4 value) or when the value has 8 parts plus port (full 8-segment IPv6 format with port suffix)
                int nPortPos = aParts[a].lastIndexOf(":");
                if (nPortPos>0 && aParts[a].indexOf(":")==nPortPos) {
                    // had PORT suffix, cut it
                    aParts[a] = aParts[a].substring(0, nPortPos);
                } else if (!aParts[a].equals("0:0:0:0:0:0:0:1")
                            && !aParts[a].equals("::1")) {
                    // Other unbracketed values count as having a port only when, after "::" is
                    // widened to ":0:0:", they split into nine parts; e.g. "1:2:3:4:5:6:7:8:443"
                    // gives "1:2:3:4:5:6:7:8". The two loopback forms are kept whole.
                    String sIPMaybeValid = aParts[a].replaceAll("::", ":0:0:");

                    if (sIPMaybeValid.split(":").length == 9) {
                        // had PORT suffix, cut it
                        aParts[a] = aParts[a].substring(0, nPortPos);
                    }
                }
            }
            // we ignore too short values
            if (aParts[a].length()>2) {
                sRealIP +=aParts[a]+",";
            }
        }
        if (sRealIP.endsWith(",")) {
            sRealIP = sRealIP.substring(0, sRealIP.length()-1);
        }
    }

    String sForwIPs = "";
    try {
        sForwIPs = request.headers().get("X-Forwarded-For");
    } catch (Exception ex) {
    }
    if (sForwIPs == null) {
        sForwIPs = "";
    }
    // Same normalization as for X-Real-IP above.
    if (request != null && sForwIPs.length() > 0) {
        String[] aParts = sForwIPs.split(",");
        sForwIPs = "";
        for (int a=0; a<aParts.length; a++) {
            while (aParts[a].startsWith(" ")) {
                aParts[a]  = aParts[a].substring(1);
            }
            while (aParts[a].endsWith(" ")) {
                aParts[a]  = aParts[a].substring(0, aParts[a].length()-1);
            }
            if (aParts[a].startsWith("[")) {
                int nPos = aParts[a].lastIndexOf("]");
                int nPortPos = aParts[a].lastIndexOf(":");
                if (nPos != aParts[a].length()-1) {
                    if (nPortPos>0&&nPos<nPortPos) {
                        // remove port suffix
                        aParts[a] = aParts[a].substring(0, nPortPos);
                    }
                }
            } else {
                // Servers are allowed to omit octets containing "0" in IPv6 notation
                int nPortPos = aParts[a].lastIndexOf(":");
                if (nPortPos>0 && aParts[a].indexOf(":")==nPortPos) {
                    // had PORT suffix, since only 1x colon, cut it
                    aParts[a] = aParts[a].substring(0, nPortPos);
                } else if (!aParts[a].equals("0:0:0:0:0:0:0:1")
                        && !aParts[a].equals("::1")) {
                    // or when the value has 8 parts plus port (full 8-segment IPv6 format with port suffix)
                    String sIPMaybeValid = aParts[a].replaceAll("::", ":0:0:");
                    if (sIPMaybeValid.split(":").length == 9) {
                        // had PORT suffix, cut it
                        aParts[a] = aParts[a].substring(0, nPortPos);
                    }
                }
            }
            // we ignore too short values
            if (aParts[a].length()>2) {
                sForwIPs +=aParts[a]+",";
            }
        }
        if (sForwIPs.endsWith(",")) {
            sForwIPs = sForwIPs.substring(0, sForwIPs.length()-1);
        }
    }

    // Real-IP entries are appended after the forwarded ones.
    if (sRealIP.length() > 0) {
        if (sForwIPs.length() > 0) {
             sForwIPs = sForwIPs + "," + sRealIP;
        } else {
            sForwIPs = sRealIP;
        }
    }

    return sForwIPs;

  }

  /**
   * Increments nFoundBrokenEncoding[0] in place and always returns true.
   */
  public static boolean incrementCounter(int[] nFoundBrokenEncoding) {
    nFoundBrokenEncoding[0]++;
    return true;

  }

  /**
   * returns a random loopback IP - if none found an empty string.
   */
  public static String randomLoopbackAddress() {
    Random r = new Random();
    for (int a=0; a<10; a++) {
        int b = r.nextInt(255);
        if (b>=0) {
            int c = r.nextInt(255);
            if (c>=0) {
                int d = r.nextInt(255);
                if (d>=0) {
                    if ((b != 0 || c !=0 || d>=10)
                        && (b != 255 || c !=255 || d!=255)) {
                        return "127." + b + "." + c + "." + d;
                    }
                }
            }
        }
    }
    return "";

  }

  /**
   * nextInt(49150) gives 0 to 49149, so the port lies between 1111 and 50260.
   */
  public static int randomPort() {
    Random r = new Random();
    int n = r.nextInt(49150);
    while (n<0) {
        n = r.nextInt(49150);
    }
    return n+1111;

  }
  
  /**
   * Set when the class is initialized, not when initialize() is first called.
   */
  static String START_DATE = new Date().toString();
  static boolean started = false;
  /**
   * The flag is tested and set under the class lock, so only the first caller starts
   * StartDateThread; every caller gets the class-load date. The thread is started outside the
   * lock.
   */
  protected static String initialize() {
    synchronized(WebSocketUtil.class) {
      if(started) {
        return START_DATE;
      }
      started = true;
    }
        
    StartDateThread t = new StartDateThread();
    t.start();
    
    return START_DATE;
  }
  
  /**
   * Guards the read-modify-write of NSIOServer's shared buffer-size settings in both tuning
   * methods.
   */
  private static Object BUFFER_LOCK = new Object();

  /**
   * Reconciles NSIOServer's configured send and receive sizes with the socket's actual ones and
   * records the result on the channel's pipeline; nReadBufferL holds the socket's send size and
   * nWriteBufferL its receive size. A setting of -1, or one larger than the socket's value, is
   * replaced by the socket's value, and non-positive results fall back to 32 KiB each. Example: a
   * setting of -1 and a socket size of 65536 make the setting 65536.
   */
  public static void tuneSocketBuffers(Channel oChannel, int nClient) {
    SocketChannelConfig sc = (SocketChannelConfig)oChannel.getConfig();
    int nCfgSBL = NSIOServer.sendBufferSize;
    int nCfgRBL = NSIOServer.receiveBufferSize;
    int nReadBufferL = sc.getSendBufferSize();
    int nWriteBufferL = sc.getReceiveBufferSize();
    if (nCfgSBL == -1 || nReadBufferL < nCfgSBL
        || nCfgRBL == -1 || nWriteBufferL < nCfgRBL) {
      // ensure we are valid
      synchronized(BUFFER_LOCK) {
        // Settings are read again under the lock, so when several channels start together only the
        // first adjusts and logs them; later ones see the updated values and skip.
        nCfgSBL = NSIOServer.sendBufferSize;
        nCfgRBL = NSIOServer.receiveBufferSize;
        if (nCfgSBL == -1 || nReadBufferL < nCfgSBL
            || nCfgRBL == -1 || nWriteBufferL < nCfgRBL) {
          // misconfigured or still unused
          if (nCfgSBL == -1 || nReadBufferL < nCfgSBL) {
            nCfgSBL = nReadBufferL;
            NSIOServer.sendBufferSize = nCfgSBL;
            Log.log("Send Buffer Size: " + nCfgSBL);
          }
          if (nCfgRBL == -1 || nWriteBufferL < nCfgRBL) {
            nCfgRBL = nWriteBufferL;
            NSIOServer.receiveBufferSize = nCfgRBL;
            Log.log("Receive Buffer Size: " + nCfgRBL);
          }

        }

        // 32*1024 is 32768 bytes for each direction.
        if (nCfgSBL <= 0 || nCfgRBL <= 0) {
          // config is not valid, use defaults
          nCfgSBL = 32*1024;
          nCfgRBL = 32*1024;
          NSIOServer.sendBufferSize = nCfgSBL;
          NSIOServer.receiveBufferSize = nCfgRBL;
        }
      }

    }
    // When the socket still differs from the setting, e.g. a setting of 32768 and a socket size of
    // 65536, the mismatch is logged. The size written back to the socket and stored on the
    // pipeline is the socket's own current value.
    if (nReadBufferL != nCfgSBL || nWriteBufferL != nCfgRBL) {
        // let's switch to original sizes
        if (nReadBufferL != nCfgSBL) {
            Log.log(nClient + " wrong SB: old> " + nReadBufferL + " new> " + nCfgSBL);
            nCfgSBL = nReadBufferL;
            try {
                sc.setSendBufferSize(nCfgSBL);
            } catch (Exception ex) {
            }
        }
        if (nWriteBufferL != nCfgRBL) {
            Log.log(nClient + " wrong RB: old> " + nWriteBufferL + " new> " + nCfgRBL);
            nCfgRBL = nWriteBufferL;
            try {
                sc.setReceiveBufferSize(nCfgRBL);
            } catch (Exception ex) {
            }

        }
    }
    HttpPipeline p = (HttpPipeline) oChannel.getPipeline();
    p.setSendBufferSize(nCfgSBL);
    p.setReceiveBufferSize(nCfgRBL);

  }
  
  /**
   * Same reconciliation with the settings' roles swapped: receiveBufferSize is compared with the
   * socket's send size, sendBufferSize with its receive size, and the swapped settings are the
   * ones updated.
   */
  public static void tuneSocketBuffersReverse(Channel oChannel, int nClient) {
    SocketChannelConfig sc = (SocketChannelConfig)oChannel.getConfig();
    int nCfgSBL = NSIOServer.receiveBufferSize;
    int nCfgRBL = NSIOServer.sendBufferSize;
    int nReadBufferL = sc.getSendBufferSize();
    int nWriteBufferL = sc.getReceiveBufferSize();
    if (nCfgSBL == -1 || nReadBufferL < nCfgSBL
        || nCfgRBL == -1 || nWriteBufferL < nCfgRBL) {
      // ensure we are valid
      synchronized(BUFFER_LOCK) {
        nCfgSBL = NSIOServer.receiveBufferSize;
        nCfgRBL = NSIOServer.sendBufferSize;
        if (nCfgSBL == -1 || nReadBufferL < nCfgSBL
            || nCfgRBL == -1 || nWriteBufferL < nCfgRBL) {
          // misconfigured or still unused
          if (nCfgSBL == -1 || nReadBufferL < nCfgSBL) {
            nCfgSBL = nReadBufferL;
            NSIOServer.receiveBufferSize = nCfgSBL;
            Log.log("2 Send Buffer Size: " + nCfgSBL);
          }
          if (nCfgRBL == -1 || nWriteBufferL < nCfgRBL) {
            nCfgRBL = nWriteBufferL;
            NSIOServer.sendBufferSize = nCfgRBL;
            Log.log("2 Receive Buffer Size: " + nCfgRBL);
          }

        }

        if (nCfgSBL <= 0 || nCfgRBL <= 0) {
          // config is not valid, use defaults
          nCfgSBL = 32*1024;
          nCfgRBL = 32*1024;
          NSIOServer.receiveBufferSize = nCfgSBL;
          NSIOServer.sendBufferSize = nCfgRBL;
        }
      }

    }
    // reset to original sizes
    if (nReadBufferL != nCfgSBL || nWriteBufferL != nCfgRBL) {
        if (nReadBufferL != nCfgSBL) {
            Log.log(nClient + " wrong SB: old> " + nReadBufferL + " new> " + nCfgSBL);
            nCfgSBL = nReadBufferL;
            try {
                sc.setSendBufferSize(nCfgSBL);
            } catch (Exception ex) {
            }
        }

        if (nWriteBufferL != nCfgRBL) {
            Log.log(nClient + " wrong RB: old> " + nWriteBufferL + " new> " + nCfgRBL);
            nCfgRBL = nWriteBufferL;
            try {
                sc.setReceiveBufferSize(nCfgRBL);
            } catch (Exception ex) {
            }

        }
    }
    HttpPipeline p = (HttpPipeline) oChannel.getPipeline();
    p.setSendBufferSize(nCfgSBL);
    p.setReceiveBufferSize(nCfgRBL);

  }

  /**
   * Returns an array the size of aReplaceByList. It holds first the entries of actualArr that
   * appear in aReplaceByList, in actualArr's order without repeats, then the rest of
   * aReplaceByList in its own order. Example: actual ["b","x","a","b"] and list ["a","b","c"] give
   * ["b","a","c"].
   */
  protected static String[] orderArrayToFirst(String[] actualArr, String[] aReplaceByList) {
    String[] aNewList = new String[aReplaceByList.length];
    int nnewCount = 0;
    for (int a=0; a<actualArr.length; a++) {
        for (int aa=0; aa<aReplaceByList.length; aa++) {
            if (actualArr[a].equals(aReplaceByList[aa])) {
                boolean bFound = false;
                // The duplicate scan stops at the first null or empty slot, which marks the end of
                // the filled part.
                for (int b=0; b<aNewList.length; b++) {
                    if (aNewList[b] == null || aNewList[b].length() <= 0) {
                        break;
                    }
                    if (aNewList[b].equals(actualArr[a])) {
                        bFound = true;
                        break;
                    }
                }

                if (!bFound) {
                    if (nnewCount >= aNewList.length) {
                        Log.log("Unexpected parsing error adaptArrayListToFirst_1: " + nnewCount + ":" + aNewList.length);
                        a = actualArr.length;
                        break;
                    }
                    aNewList[nnewCount]= actualArr[a];
                    nnewCount++;
                }
                break;
            }
        }
    }
    // Repeats in aReplaceByList leave trailing null slots: an empty actualArr and list ["a","a"]
    // give ["a", null].
    for (int aa=0; aa<aReplaceByList.length; aa++) {
        boolean bFound = false;
        for (int b=0; b<aNewList.length; b++) {
            if (aNewList[b] == null || aNewList[b].length() <= 0) {
                break;
            }
            if (aNewList[b].equals(aReplaceByList[aa])) {
                bFound = true;
                break;
            }
        }

        if (!bFound) {
            if (nnewCount >= aNewList.length) {
                Log.log("Unexpected parsing error adaptArrayListToFirst_2: " + nnewCount + ":" + aNewList.length);
                break;
            }
            aNewList[nnewCount] = aReplaceByList[aa];
            nnewCount++;
        }
    }
    return aNewList;

  }

  /**
   * Netty's shared CLOSE listener closes the channel once the operation it is attached to
   * completes.
   */
  public static ChannelFutureListener createCloseListener() {
    return ChannelFutureListener.CLOSE;
  }

  /**
   * Decodes s with the project's Base64 codec as UTF-8. Returns "" when decoding fails or when the
   * decoded text has '>', '/' or '\' followed by ".." and then '/' or '\'. Otherwise the original
   * encoded string is returned, not the decoded text.
   */
  protected static String validatePath(String s) {
    try {
        String sDecoded = new String(Base64.decode(s), "UTF-8");
        if (sDecoded.indexOf(">..\\") >= 0
            || sDecoded.indexOf(">../") >= 0
            || sDecoded.indexOf("/../")>=0
            || sDecoded.indexOf("\\..\\")>=0
            || sDecoded.indexOf("/..\\")>=0
            || sDecoded.indexOf("\\../")>=0) {
            // disallow "/../" values to prevent path traversal
            return "";
        }
        return s;
    } catch (Exception ex) {
        return "";
    }
  }
}
