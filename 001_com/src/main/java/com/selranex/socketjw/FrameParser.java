package com.selranex.socketjw;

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
}
