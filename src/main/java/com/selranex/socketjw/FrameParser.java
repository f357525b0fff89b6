package com.selranex.socketjw;

import java.net.URLDecoder;
import java.nio.ByteOrder;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.ssl.SslHandler;

public final class FrameParser
{
    static
    {
        String[][] buffer = {new String[1], new String[100]};
    }
  
    /**
     * Parses the remaining "~m~len~m~data" frames into buffer[1], starting
     * after index fepos, and stores the number of frames in handled[0].
     */
    private static String[] parseFrame(int fepos,String s, final String[][]buffer, final int[] handled)
    {
        // fepos is the last filled slot. Advance to the next one.
        fepos++;
        if (fepos >= buffer[1].length) {
            // Doubles capacity when full and keeps the frames already stored. For example, 100
            // slots become 200.
            String[] expanded = new String[ buffer[1].length << 1 ];
            for (int i2 = 0; i2 < buffer[1].length; ++i2) expanded[ i2] = buffer[1][ i2];
            buffer[ 1] = expanded;
        }
        
	if (s.startsWith("~m~"))
        {
	    int pos = 3;
	    String ds = "";
            char c;
	    // Reads at most 8 ASCII digits, at positions 3 to 10. For example, "~m~12~m~" gives ds
	    // "12" and pos 5.
	    while ((pos < 11) && ((c = s.charAt(pos)) > 47) && (c < 58))
            {
	        ds = ds + c;
	        pos++;
	    }
	    if (s.startsWith("~m~", pos))
            {
	        s = s.substring(pos + 3);

	        try
                {
	            int msgLen = Integer.parseInt(ds);
	            // A frame is cut only when data follows it. For example, "~m~2~m~ab" leaves "ab",
	            // and since 2 is not below 2 it is stored whole as the last frame.
	            if (msgLen < s.length())
                    {
		        String frame = s.substring(0, msgLen);

		        buffer[1][ fepos] = frame;
		        s = s.substring(msgLen);

		        return parseFrame(fepos, s,buffer, handled);
	            }
	        }
	        catch (Exception e)
                {
	        }
        
	        buffer[1][ fepos] = s;
	    }
            else
            {
                buffer[1][ fepos] = s.substring(pos);
            }
        }
        else
        {
            buffer[1][ fepos] = s;
        }

        // The number of slots used, one more than the last index.
        handled[0] = fepos + 1;
	return buffer[1];
    }

    /**
     * Splits a message of the form "~m~len~m~data..." into frames. The first
     * frame goes to buffer[0] unless more frames follow, in which case all of
     * them are returned in buffer[1]. The returned arrays are reused.
     */
    public static String[] splitFrames(String s, String[][] buffer, final int[] handled)
    {
        // handled is written only when buffer[1] is returned. A single frame comes back in
        // buffer[0].
        final String[] retval = buffer[0];
        try{
            if (!s.startsWith("~m~"))
            {
                retval[0] = s;
                return retval;
            }
            
            int pos = 3;
            String ds = "";
            
            char c;
            while ((pos < 11) && ((c = s.charAt(pos)) > 47) && (c < 58))
            {
                ds = ds + c;
                pos++;
            }
            if (!s.startsWith("~m~", pos))
            {
                retval[0] = s.substring(pos);
                return retval;
            }
            s = s.substring(pos + 3);
            retval[0] = s;
            
            try
            {
                int msgLen = Integer.parseInt(ds);
                // Only when more data follows the first frame does the result switch to buffer[1].
                if (msgLen < retval[0].length())
                {
                    s = retval[0].substring(0, msgLen);
                    buffer[1][0]= s;
                    s = retval[0].substring(msgLen);
                    return parseFrame(0, s, buffer, handled);
                }
            }
            catch (Exception x)
            {
            }
        }catch(Exception ex){
            
            retval[0] = ".d."; // marker returned when parsing fails
            
        }
        
        return retval;
    }

    /**
     * Request methods recognised at the start of a request, WebDAV ones only with
     * NSIOServer.webdavRecognition.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "HEAD", "DELETE", "OPTIONS", "PATCH", "TRACE", "CONNECT", "RDG_OUT_DATA", "RDG_IN_DATA"};
    private static final String[] DAV_METHODS = {"PROPFIND", "PROPPATCH", "MKCOL", "COPY", "MOVE", "LOCK", "UNLOCK"};

    /**
     * The readable bytes as a buffer whose backing array starts with them at index 0; the buffer
     * itself when it already is one, else a copy.
     */
    public static ChannelBuffer normalize(ChannelBuffer buffer)
    {
        if (buffer.hasArray() && buffer.arrayOffset() == 0 && buffer.readerIndex() == 0) return buffer;
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), bytes);
        return ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);
    }

    /**
     * Matches a request method followed by a space at offset 0 of the readable bytes (first and
     * second are the first two bytes). Returns the method length, the index of that space, or 0.
     * The handler, if given, receives the method.
     */
    public static int matchRequestStart(short first, short second, ChannelBuffer buffer, HttpHandlerBase handler)
    {
        if (first < 65 || first > 90 || second < 65 || second > 90) return 0;
        return matchMethodAt(buffer, 0, handler);
    }

    /**
     * Matches a request line that follows empty lines (CR and LF bytes) at the start of the
     * readable bytes. Returns the index of the space after the method, or 0.
     */
    public static int matchRequestLine(short first, short second, short third, short fourth, ChannelBuffer buffer, int readable, HttpHandlerBase handler)
    {
        if (first != 13 && first != 10) return 0;
        int start = 0;
        while (start < readable && (buffer.getUnsignedByte(buffer.readerIndex() + start) == 13 || buffer.getUnsignedByte(buffer.readerIndex() + start) == 10)) start++;
        int length;
        if (start >= readable || (length = matchMethodAt(buffer, start, handler)) == 0) return 0;
        return start + length;
    }

    private static int matchMethodAt(ChannelBuffer buffer, int start, HttpHandlerBase handler)
    {
        int readable = buffer.readableBytes();
        String method = "";
        int i;
        short b;
        for (i = start; i < readable && i - start < 12 && ((b = buffer.getUnsignedByte(buffer.readerIndex() + i)) >= 65 && b <= 90 || b == 95); i++) method += (char) b;
        if (i >= readable || buffer.getUnsignedByte(buffer.readerIndex() + i) != 32) return 0;
        boolean known = false;
        for (String m : METHODS) known |= m.equals(method);
        if (!known && NSIOServer.webdavRecognition) for (String m : DAV_METHODS) known |= m.equals(method);
        if (!known) return 0;
        if (handler != null) handler.setRequestMethod(method);
        return method.length();
    }

    /**
     * The path marker of a request at the start of the message, from its bytes 5 to 7: "/~~"
     * gives 2, "/~-" gives 1, else 0. A three letter method puts the marker at bytes 5 and 6, a
     * four letter one at bytes 6 and 7.
     */
    public static int versionOf(short b5, short b6, short b7)
    {
        if (b5 == 126) return marker(b6);
        if (b5 == 47 && b6 == 126) return marker(b7);
        return 0;
    }

    /**
     * The path marker of a request line whose method ends at methodEnd: 2 for "/~~", 1 for "/~-",
     * else 0.
     */
    public static int versionAt(ChannelBuffer buffer, int methodEnd, int readable)
    {
        if (methodEnd + 3 >= readable || buffer.getUnsignedByte(buffer.readerIndex() + methodEnd + 2) != 126) return 0;
        return marker(buffer.getUnsignedByte(buffer.readerIndex() + methodEnd + 3));
    }

    private static int marker(short b)
    {
        return b == 126 ? 2 : (b == 45 ? 1 : 0);
    }

    /**
     * Answers on the raw channel with a 301 to location; the connection stays open. The tag names
     * the caller in the log.
     */
    public static void redirect(ChannelHandlerContext ctx, String location, String tag)
    {
        String response = "HTTP/1.1 301 Moved Permanently\r\nLocation: " + location + "\r\nContent-Length: 0\r\n\r\n";
        byte[] bytes;
        try {
            bytes = response.getBytes("Cp1252");
        } catch (Exception e) {
            bytes = response.getBytes();
        }
        com.Log.write(tag + " redirect to " + location);
        ctx.getChannel().write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes));
    }

    /**
     * The Host header of a raw request, lower case and without port; "" when there is none.
     */
    public static String readHost(ChannelBuffer buffer)
    {
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), bytes);
        String head;
        try {
            head = new String(bytes, "Cp1252");
        } catch (Exception e) {
            head = new String(bytes);
        }
        int end = head.indexOf("\r\n\r\n");
        if (end >= 0) head = head.substring(0, end + 2);
        int start = head.toLowerCase().indexOf("\r\nhost:");
        if (start < 0) return "";
        start += 7;
        int lineEnd = head.indexOf("\r\n", start);
        String host = (lineEnd < 0 ? head.substring(start) : head.substring(start, lineEnd)).trim().toLowerCase();
        int colon = host.lastIndexOf(':');
        if (colon >= 0 && host.indexOf(']') < colon) host = host.substring(0, colon);
        return host;
    }

    /**
     * Host text from a request path as used for the balance keys: URL decoded, lower case.
     */
    public static String decodeHost(String host)
    {
        try {
            host = URLDecoder.decode(host, "UTF-8");
        } catch (Exception e) {
        }
        return host.toLowerCase();
    }

    /**
     * Adds a client mode SslHandler to an outbound pipeline; false when no engine could be made.
     */
    public static boolean prepareSsl(ChannelPipeline pipeline)
    {
        try {
            SSLEngine engine = SSLContext.getDefault().createSSLEngine();
            engine.setUseClientMode(true);
            pipeline.addLast("ssl", new SslHandler(engine));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops the references a closed HttpForwardHandler still holds.
     */
    public static void release(HttpForwardHandler handler)
    {
        handler.errorHandler = null;
        handler.responseHandler = null;
    }
}
