package app.channel;

import com.Log;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.WebSocketUtil;
import com.selranex.socketjw.codec.Base64;

import app.mcs.ClientSession;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Fetches a print job the server names by path: moves it from the print root (printSettings[5])
 * or downloads it from the print server (printSettings[0]) into the print folder
 * (printSettings[3]) and offers it to the page (W.downloadprintB64). Its creator would take the
 * print events of the WebIme channel (settings.js W.disableprintpolling), which is not in this
 * repository, so nothing creates it yet.
 */
public final class PrintFetcher implements Runnable {
   private ClientSession session;
   private String path;

   PrintFetcher(String path, ClientSession session) {
      this.path = path;
      this.session = session;
   }

   @Override
   public final void run() {
      boolean failed = false;
      String fileName = "";
      String separator = NSIOServer.fileSeparator;
      if(this.session.printSettings[6].equals("1")) {
         String relativePath = WebSocketUtil.replaceAll2(this.path, "/", separator);

         try {
            File file = null;
            String joiner;
            if(!this.session.printSettings[5].endsWith(separator) && !relativePath.startsWith(separator)) {
               joiner = separator;
            } else {
               joiner = "";
            }

            if(!(file = new File(this.session.printSettings[5] + joiner + relativePath)).exists()) {
               // Look for a stored file whose non-ASCII characters arrived as '?'
               String baseDir = this.session.printSettings[5] + joiner;
               int lastSeparator;
               String dirPart = "";
               String namePart = relativePath;
               if((lastSeparator = relativePath.lastIndexOf(separator)) >= 0) {
                  dirPart = relativePath.substring(0, lastSeparator);
                  namePart = relativePath.substring(lastSeparator + 1);
               }

               String[] entries;
               File directory;
               if((directory = new File(baseDir + dirPart + (dirPart.length() > 0 && !dirPart.endsWith(separator)?separator:""))).exists() && directory.isDirectory() && (entries = directory.list()) != null) {
                  for(int index = 0; index < entries.length; ++index) {
                     String entry;
                     if(namePart.length() == (entry = entries[index]).length()) {
                        boolean hasNonLatin = false;
                        String masked = "";

                        for(int pos = 0; pos < entry.length(); ++pos) {
                           char ch;
                           if((ch = entry.charAt(pos)) > 127) {
                              masked = masked + "?";
                              hasNonLatin = true;
                           } else {
                              masked = masked + ch;
                           }
                        }

                        if(hasNonLatin && namePart.equals(masked)) {
                           String candidatePath = dirPart + (dirPart.length() > 0 && !dirPart.endsWith(separator)?separator:"") + entry;
                           File candidate;
                           if((candidate = new File(baseDir + candidatePath)).exists()) {
                              relativePath = candidatePath;
                              file = candidate;
                              Log.log("Fix non latin print: " + candidatePath);
                           }
                        }
                     }
                  }
               }
            }

            if(file.exists()) {
               String targetDir;
               for(targetDir = this.session.printSettings[3]; targetDir.endsWith("\\") || targetDir.endsWith("/"); targetDir = targetDir.substring(0, targetDir.length() - 1)) {
                  ;
               }

               String targetPrefix;
               if(!new File(targetPrefix = targetDir + separator).exists()) {
                  NSIOServer.ensureDirectory(targetPrefix);
               }

               int lastIndex;
               if((lastIndex = relativePath.lastIndexOf("\\")) >= 0) {
                  relativePath = relativePath.substring(lastIndex + 1);
               }

               if((lastIndex = relativePath.lastIndexOf("/")) >= 0) {
                  relativePath = relativePath.substring(lastIndex + 1);
               }

               // Prefix a number when the target name is already taken
               int counter = 10;
               if((new File(targetPrefix + relativePath)).exists()) {
                  while((new File(targetPrefix + counter + relativePath)).exists()) {
                     ++counter;
                  }

                  relativePath = counter + relativePath;
               }

               file.renameTo(new File(targetPrefix + relativePath));
               Log.log("Fetch print: " + relativePath);
               if(!new File(targetPrefix + relativePath).exists()) {
                  fileName = "";
               } else {
                  fileName = relativePath;
               }
            } else {
               failed = true;
            }
         } catch (Exception e) {
            failed = true;
            Log.log(e);
         }
      } else {
         failed = true;
      }

      if(failed) {
         this.path = WebSocketUtil.replaceAll2(this.path, "\\", "/");
         String downloadName = "";
         int lastSlash;
         if((lastSlash = this.path.lastIndexOf("/")) >= 0) {
            downloadName = separator + this.path.substring(lastSlash + 1);
         }

         ByteArrayOutputStream stream;
         if((stream = WebSocketUtil.downloadUrl(this.session.printSettings[0] + this.path)) != null) {
            Log.log("Download print: " + this.path);
            String targetDir;
            for(targetDir = this.session.printSettings[3]; targetDir.endsWith("\\") || targetDir.endsWith("/"); targetDir = targetDir.substring(0, targetDir.length() - 1)) {
               ;
            }

            String targetPrefix;
            if(!new File(targetPrefix = targetDir + separator).exists()) {
               NSIOServer.ensureDirectory(targetPrefix);
            }

            int lastIndex;
            if((lastIndex = downloadName.lastIndexOf("\\")) >= 0) {
               downloadName = downloadName.substring(lastIndex + 1);
            }

            if((lastIndex = downloadName.lastIndexOf("/")) >= 0) {
               downloadName = downloadName.substring(lastIndex + 1);
            }

            int counter = 10;
            if((new File(targetPrefix + downloadName)).exists()) {
               while((new File(targetPrefix + counter + downloadName)).exists()) {
                  ++counter;
               }

               downloadName = counter + downloadName;
            }

            WebSocketUtil.writeBytesToFile(targetPrefix + downloadName, stream.toByteArray());
            if(!new File(targetPrefix + downloadName).exists()) {
               fileName = "";
            } else {
               fileName = downloadName;
            }
         }
      }

      if(fileName.length() > 0 && !fileName.equals("\\") && !fileName.equals("/") && this.session.scriptEnabled != null) {
         try {
            String encoded = Base64.encode(fileName.getBytes("UTF-8"));
            if(this.session.scriptSender != null) {
               this.session.scriptEngine.send("W.downloadprintB64(\"" + encoded + "\", 1);", false);
            }
         } catch (Exception e) {
            Log.log("Error: " + e.getMessage());
         }
      }

      this.session = null;
      this.path = null;
   }
}
