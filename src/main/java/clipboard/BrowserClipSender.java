/*
 * Delivers freshly read remote clipboard text to the browser on its own thread. It takes the
 * pending data from whichever handler it was built with, Base64-encodes it as UTF-8 and records it
 * in the session state's clipText. All the work runs under the session's stateLock and branches on
 * clipPending. When a browser request is waiting, the text goes into lastClip and the waiters on
 * waitLock are woken. Otherwise the text is pushed straight to the browser with a W.Gset script
 * call, subject to a size limit and timing checks.
 */
package clipboard;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.Session;
import com.selranex.socketjw.codec.Base64;


public final class BrowserClipSender implements Runnable
{
   /**
    * Session used to run the browser script call; cleared when run ends.
    */
   private Session server = null;
   /**
    * Exactly one of textHandler and unicodeHandler is set by the constructors; run tests
    * unicodeHandler to choose its source.
    */
   private AnsiClipHandler textHandler;
   private UnicodeClipHandler unicodeHandler;
   private boolean sendNow = false;
   private SessionState state;
   /**
    * Expected to be a long[] whose element 0 flags an immediate send and whose element 1 is a
    * timing value; anything else is ignored.
    */
   private Object waitInfo;

   public BrowserClipSender(Session socket, AnsiClipHandler handler, boolean sendnow, SessionState sessionstate, Object waitinfo)
   {
      this.server = socket;
      this.textHandler = handler;
      this.unicodeHandler = null;
      this.sendNow = sendnow;
      this.state = sessionstate;
      this.waitInfo = waitinfo;
   }
  
   /**
    * This form sets sendNow to true whatever sendnow holds.
    */
   public BrowserClipSender(Session socket, UnicodeClipHandler handler, boolean sendnow, SessionState sessionstate, Object waitinfo)
   {
      this.server = socket;
      this.unicodeHandler = handler;
      this.textHandler = null;
      this.sendNow = true;
      this.state = sessionstate;
      this.waitInfo = waitinfo;
   }

   @Override
   public final void run()
   {
      String b64Str = "";
      String newStr = null;
      byte[] bytes = null;
      boolean sent = false;
      String str = "";
      int len = 0;

      try
      {
         // Holding stateLock for the whole run keeps concurrent senders for the same session from
         // interleaving their updates to clipText and clipPending.
         synchronized (this.state.stateLock)
         {
            if (this.state.clipPending)
            {
               try
               {
                  if (this.unicodeHandler != null)
                  {
                     bytes = this.unicodeHandler.pendingUnicode((byte[])null);

                     if (bytes != null && bytes.length > 0)
                     {
                        // Unicode clip bytes are UTF-16LE; they are re-encoded as UTF-8 before
                        // Base64, so the browser gets the same form as for 8-bit text.
                        b64Str = Base64.encode(new String(bytes, "UTF-16LE").getBytes("UTF-8"));
                     }
                  }
                  else
                  {
                     str = this.textHandler.pendingText((String)null);

                     if (str != null && str.length() > 0)
                     {
                        b64Str = Base64.encode(str.getBytes("UTF-8"));
                     }

                     this.textHandler = null;
                  }

                  if (b64Str.length() > 0)
                  {
                     synchronized (this.state.textLock)
                     {
                        // clipText keeps its first character as a marker and holds Base64 after
                        // it; an empty clipText gets marker "2".
                        if (this.state.clipText.length() > 0)
                        {
                           // When clipText already equals its marker plus this text, it stays as
                           // is and sent is set. For clipText "2QUJD" and b64Str "QUJD", the
                           // length is 5 = 4 + 1 and the body matches.
                           if (this.state.clipText.length() != b64Str.length() + 1 || !this.state.clipText.startsWith(b64Str, 1))
                              this.state.clipText = this.state.clipText.charAt(0) + b64Str;
                           else
                              sent = true;
                        }
                        else
                        {
                           this.state.clipText = "2" + b64Str;
                        }
                     }

                     // Same text as already known: wait briefly for a newer Unicode update
                     if (this.unicodeHandler != null && sent)
                     {
                        // Only one sender waits on waitMonitor at a time, for up to 500 ms;
                        // pendingUnicode wakes it early when new data is stored.
                        int wakeTime = 500;
                        boolean changeThis = false;

                        if (!this.unicodeHandler.waiting)
                        {
                           try
                           {
                              synchronized (this.unicodeHandler.waitMonitor)
                              {
                                 if (!this.unicodeHandler.waiting)
                                 {
                                    this.unicodeHandler.waiting = true;
                                    changeThis = true;
                                    this.unicodeHandler.waitMonitor.wait((long)wakeTime);
                                    this.unicodeHandler.waiting = false;
                                 }
                              }
                           }
                           catch (Exception ex)
                           {}
                        }

                        // A sender that could not claim the monitor sleeps 600 ms on a private
                        // object instead, so it still gives newer data time to arrive.
                        if (!changeThis)
                        {
                           Object commsevent = new Object();

                           try
                           {
                              synchronized (commsevent)
                              {
                                 commsevent.wait(wakeTime + 100L);
                              }
                           }
                           catch (Exception ex)
                           {}
                        }

                        // Anything stored meanwhile replaces the repeated text and clears sent, so
                        // it is delivered below.
                        bytes = this.unicodeHandler.pendingUnicode((byte[])null);

                        if (bytes != null && bytes.length > 0)
                        {
                           newStr = Base64.encode(new String(bytes, "UTF-16LE").getBytes("UTF-8"));

                           if (newStr.length() > 0)
                           {
                              b64Str = newStr;
                              sent = false;

                              synchronized (this.state.textLock)
                              {
                                 if (this.state.clipText.length() > 0)
                                 {
                                    this.state.clipText = this.state.clipText.charAt(0) + b64Str;
                                 }
                                 else
                                 {
                                    this.state.clipText = "2" + b64Str;
                                 }
                              }
                           }
                        }
                     }
                  }

                  this.unicodeHandler = null;

                  try
                  {
                     boolean notSent = false;

                     // clipPending is checked again under waitLock because another thread may have
                     // answered the request since stateLock was taken.
                     synchronized (this.state.waitLock)
                     {
                        if (this.state.clipPending)
                        {
                           this.state.clipPending = false;

                           if (b64Str.length() > 0)
                           {
                              // The waiting request reads lastClip once woken; a clip with no text
                              // leaves the previous lastClip in place.
                              this.state.lastClip = "CLIP_PILCT" + b64Str;
                           }

                           this.state.waitLock.notifyAll();
                        }
                        else
                        {
                           notSent = true;
                        }
                     }

                     // The request was already answered elsewhere, so new, non-repeated text is
                     // pushed to the browser directly instead.
                     if (notSent && b64Str.length() > 0 && !sent)
                     {
                        long wakeTime = 0L;

                        if (this.waitInfo instanceof long[])
                        {
                           long[] waitInfo = (long[])this.waitInfo;
					       		 
                           // wakeTime becomes 1 only when element 0 is 1; otherwise it stays 0.
                           if (waitInfo[0] == 1L)
                           {
                              wakeTime = waitInfo[0];
                           }
                        }

                        this.server.send("W.Gset(\"" + b64Str + "\", false, " + wakeTime + ", true);", false);
                     }
                  }
                  catch (Exception e)
                  {
                  }
               }
               catch (Exception ex)
               {
               }
            }
            else
            {
               boolean changeThis = false;

               try
               {
                  if (this.unicodeHandler != null)
                  {
                     bytes = this.unicodeHandler.pendingUnicode((byte[])null);

                     if (bytes != null)
                     {
                        // len is the raw UTF-16LE byte count.
                        len = bytes.length;
                     }

                     this.unicodeHandler = null;
                  }
                  else
                  {
                     str = this.textHandler.pendingText((String)null);

                     if (str != null)
                     {
                        // Text length is doubled to estimate UTF-16 size. For "abc", len is 6,
                        // comparable with the Unicode byte count.
                        len = str.length() << 1;
                     }

                     this.textHandler = null;
                  }

                  long wakeTime = 0L;

                  if (this.waitInfo instanceof long[])
                  {
                     long[] waitInfo = (long[])this.waitInfo;
				      	 
                     // A flagged waitInfo, or a timing value under 1000 while
                     // NSIOServer.clipTimingCheck is on, forces the send whatever the size.
                     if (waitInfo[0] == 1L || (NSIOServer.clipTimingCheck && waitInfo[1] < 1000L))
                     {
                        changeThis = true;
                     }
				      	 
                     if (waitInfo[0] == 1L)
                     {
                        wakeTime = waitInfo[0];
                     }
                  }
                  else if (NSIOServer.clipTimingCheck && this.state.pollTime < 1000L)
                  {
                     changeThis = true;
                  }

                  // Without a forced send, the text goes only when the limit is -1 or 0 < len <
                  // limit. With a limit of 1000, len 6 is sent and len 0 is not.
                  if (changeThis || NSIOServer.clipboardSizeLimit == -1 || (len > 0 && len < NSIOServer.clipboardSizeLimit))
                  {
                     if (bytes != null)
                     {
                        if (bytes.length > 0)
                        {
                           b64Str = Base64.encode(new String(bytes, "UTF-16LE").getBytes("UTF-8"));
                        }
                     }
                     else if (str.length() > 0)
                     {
                        b64Str = Base64.encode(str.getBytes("UTF-8"));
                     }
					 
                     if (b64Str.length() > 0)
                     {
                        synchronized (this.state.textLock)
                        {
                           if (this.state.clipText.length() > 0)
                           {
                              this.state.clipText = this.state.clipText.charAt(0) + b64Str;
                           }
                           else
                           {
                              this.state.clipText = "2" + b64Str;
                           }
                        }

                        // The script call carries the Base64 text, a false flag, wakeTime and a
                        // true flag.
                        this.server.send("W.Gset(\"" + b64Str + "\", false, " + wakeTime + ", true);", false);
                     }
                  }
               }
               catch (Exception e)
               {
               }
            }
         }
      }
      catch (Exception e)
      {
      }

      // Dropping every reference lets the session, state and handlers be released once the thread
      // ends.
      this.server = null;
      this.state = null;
      this.textHandler = null;
      this.unicodeHandler = null;
      this.waitInfo = null;
   }
}
