/*
 * Runs a virtual channel that answers a client's device requests with the FileSystemHandler
 * objects registered through addDevice, and keeps per-printer settings blobs. handle() queues each
 * incoming packet and starts one worker thread; run() takes packets off the queue and passes each
 * to processPacket(). processPacket() dispatches on a four-byte header and sends its replies as
 * PacketWriter packets through sendPacket. The replies are a version reply, the client name, a
 * capability block, the device list and one completion for each device I/O request. Printer cache
 * messages update the owner's printerBlobs map and, when file storing is on, files under a printer
 * directory. Their file names come from Base64 of a session, printer and host link. stop() tears
 * everything down and leaves owner and devices null, so handle() ignores packets after it.
 */
package app.garrono;

import app.channel.ChannelHandler2;
import app.channel.VirtualChannel;
import app.mcs.ClientSession;
import app.mcs.PacketReader;
import app.mcs.PacketWriter;
import com.Log;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.WebSocketUtil;
import com.selranex.socketjw.codec.Base64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Acts as the channel handler and as the Runnable of its own worker thread. The lock object, the
 * waiting flag and the pendingPackets queue are shared between the thread calling handle() and the
 * worker running run().
 */
public final class GarronoChannel extends VirtualChannel implements ChannelHandler2, Runnable
{        
    /** session name, prefix of the printer cache entries. */
    public volatile String sessionName = "";
    
    /** the printer cache directory. */
    private String cacheDir = null;
    
    /** number of device handlers in the list. */
    public int deviceCount = 0;    
    /** the browser connection file notifications go to. */
    public final ClientSession.Connection connection;
    /** device handler list. */
    public FileSystemHandler devices[] = new FileSystemHandler[16];    
    /** flag for closing. */
    private volatile boolean closing = false;
    /** flag for waiting. */
    private volatile boolean waiting = false;
    /** flag for thread started. */
    private volatile boolean threadStarted = false;    
    /** pending packets. */
    private ConcurrentLinkedQueue<PacketReader> pendingPackets = new ConcurrentLinkedQueue<PacketReader>();    
    /** the lock object. */
    private Object lock = new Object();
    
    /** client id echoed in the version reply. */
    private int clientVersion = 0;    
    /** device count announced in the device list. */
    private int[] syncedDeviceCount = { 0 };    
    /** shared result holder. */
    private int[] resultHolder = new int[1];    
    /** read data buffer. */
    private byte[] readBuffer = new byte[4096];
    /** completion packet buffer. */
    private byte[] deviceInfoBuffer = new byte[4116];
    /** response data buffer. */
    private byte[] responseBuffer = new byte[1024];
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Constructor.
     */
    public GarronoChannel(ClientSession owner, String sessionName)
    {
        // owner is a field of the superclass. It is also assigned explicitly here, and handle()
        // checks it for null to drop packets once stop() has cleared it.
        super(owner);
        this.owner = owner;           
        // The connection is captured once into a final field, so it stays reachable after stop()
        // sets owner to null.
        this.connection = owner.connection;
        // An empty session name turns off every printer blob file operation below (write, rename
        // and delete), because each of them first tests sessionName.length() > 0.
        this.sessionName = sessionName;
    }    
    /**
     * Gets Type.
     */
    @Override
    public final int getType()
    {
        return 0xC0800000;
    }
    /**
     * Gets Name.
     */
    @Override
    public final String getName()
    {
        return "garrono";       
    }
    /**
     * Releases the channel resources and resets the device handlers.
     */
    @Override
    public final void start2()
    {
        // Releases the connection's channel lock and swallows any exception from that, so the rest
        // of the teardown still runs.
        try
        {
            if (owner != null)
            {
                owner.connection.channelLock.release();
            }    
        }
        catch (Exception e) {}      
        
        //stop all...
        if (pendingPackets != null)
            pendingPackets.clear();
        // handler is inherited. It is closed and nulled so a repeated call, for example start2()
        // running again from stop(), skips it.
        if (handler != null)
        {
            handler.close();
            handler = null;
        }   
        // Only the first deviceCount slots are in use. Each reset runs inside its own try block,
        // so one device that throws does not keep the later devices from being reset.
        for ( int i = 0; i < deviceCount; i++)
        {
            if (devices[i] != null)
            {
                try
                {
                    devices[i].reset();
                }
                catch (Exception e) {}
            }
        }
    }    
    /**
     * Stops this instance .
     */
    @Override
    public final void stop()
    {
        //closing...
        closing = true;    
        // closing is set before start2() runs. Once the queue is empty, the worker then leaves its
        // loop instead of waiting again.
        start2(); //go down   
        // waiting is checked once without the lock and again inside it. notifyAll therefore only
        // happens while the worker may be parked in lock.wait, and the woken worker then sees
        // closing and exits.
        if (waiting)
        {
            synchronized (lock)
            {
                if (waiting)
                {
                    try
                    {
                        lock.notifyAll();
                    }
                    catch (Exception e) {}
                    // Clearing the flag here as well as in the worker stops a later handle() or
                    // stop() from issuing a second notify for the same wait.
                    waiting = false;
                }
            }
        }
        
        //clear...
        if (devices != null)
        {
            // Each live device is disposed and its slot nulled. If dispose throws, the exception
            // is ignored and that slot keeps its reference.
            for ( int i = 0; i < deviceCount; i++)
            {
                if (devices[i] != null)
                {
                    try
                    {
                        devices[i].dispose();
                        devices[i] = null;
                    }
                    catch (Exception e) {}
                }
            }
        }
        
        //free memory...
        try
        {
            if (owner != null)
            {
                // The channel lock is released a second time after start2() has already released
                // it. Failures are swallowed here too.
                owner.connection.channelLock.release();
            }    
        }
        catch (Exception e) {}         
        // With owner null, handle() returns at once. buffer is an inherited field and is dropped
        // here as well.
        owner = null;
        buffer = null;              
        // deviceCount is zeroed together with devices, so loops bounded by deviceCount, such as
        // the one in start2(), do nothing on a repeated stop().
        deviceCount = 0;        
        devices = null;         
    }
    
    /**
     * Thread logic.
     */
    @Override
    public final void run()
    {
        // The worker loop ends in one of two ways: the queue is empty while closing is set, or
        // processPacket throws. Either way stop() runs afterwards.
        PacketReader packet;    
        
        //examine packets...
        while ( true )
        {
            //might be closing...
            if (pendingPackets.isEmpty())
            {
                // The loop exits only when closing is set and the queue is empty, so packets
                // queued before stop() are still processed first.
                if (closing)
                {
                    closing = true;
                    //ending thread....
                    break; 
                }    
               
                //wait for input packet...
                synchronized (lock)
                {
                    // waiting is set under the lock before the queue is checked again. handle()
                    // adds the packet first and only then looks at waiting, so a packet that
                    // arrives between the outer isEmpty and this point is found by the inner check
                    // instead of being slept on.
                    waiting = true;
                    if (pendingPackets.isEmpty())
                    {
                        try
                        {
                            // The wait is bounded at 10000 ms. If a notify is missed, the worker
                            // wakes within ten seconds and re-checks closing and the queue.
                            lock.wait(10000); //milliseconds...
                        }
                        catch (Exception e) {}
                        waiting = false;
                        // After a wait, control goes back to the top of the loop, so closing and
                        // queue emptiness are tested again before any poll.
                        continue;
                    }
                    // The queue filled up meanwhile, so the flag is cleared and execution falls
                    // through to the poll without waiting.
                    waiting = false;
                }
            }
            
            // Any exception while processing one packet is logged and ends the loop, so a single
            // packet that fails shuts the whole channel down through the stop() call below.
            try
            {
                //receive packet...
                packet = pendingPackets.poll();                                                         
                //process data...
                processPacket(packet);                
            }    
            catch (Exception e)
            {
                Log.log("Error in garrono: " + e.getMessage());
                break;
            }    
        }
        
        //end...
        try 
        {
            // stop() runs at the end of the thread in both cases: after a normal close, where it
            // runs a second time, and after a processing error.
            stop();
        }    
        catch (Exception e) {}
    }
    
    /**
     * handles virtual channel packet.
     */
    @Override
    public final void handle(PacketReader packet)
    {  
        // Packets are dropped once stop() has nulled owner, or if the queue is gone.
        if ((pendingPackets == null)||(owner == null))
            return;
        
        //packet on channel received..
        pendingPackets.add(packet);
        // The packet is queued before waiting is read. Either the worker's inner emptiness check,
        // done under the lock with waiting set, or this notify will see it.
        if (waiting)
        {
            synchronized (lock)
            {
                if (waiting)
                {
                    try
                    {
                        lock.notifyAll();
                    }
                    catch (Exception e) {}
                    // Clearing waiting here means a burst of packets triggers only one notify per
                    // wait.
                    waiting = false;
                }
            }
        }        
        //start the handler thread once...
        else if(!threadStarted)
        {
            // The check is repeated under this object's monitor, so two threads calling handle()
            // at the same time cannot both start a worker. threadStarted is never reset, so at
            // most one worker is created per channel.
            synchronized(this)
            {
                if(!threadStarted)
                {
                    // The flag is set before the thread is created, so the re-check above sees it
                    // at once.
                    threadStarted = true;
                    try
                    {
                        // The channel itself is the Runnable, so the new thread executes run() on
                        // this instance.
                        Thread x = new Thread(this, "dev@mail.example garrono channel thread");
                        x.start();
                    }
                    //out of memory....
                    catch(Throwable e)
                    {
                        // Throwable is caught so that errors such as running out of memory are
                        // logged and do not propagate out of handle().
                        Log.log("Thread error: " + e.getMessage());
                    }
                }
            } 
        } 
    }    
    /**
     * Called to handle incoming packet data.
     * 
     * @param packet packet data
     */
    @Override
    public final void processPacket(PacketReader packet)
    {     
        //read header...
        int[] header = new int[4];
        // Four header bytes are read as ints. The first pair selects the component and the second
        // pair selects the packet kind within it. If neither outer branch matches, control falls
        // through to the unknown-packet log at the end.
        header[0] = packet.readByte();
        header[1] = packet.readByte();
        header[2] = packet.readByte();
        header[3] = packet.readByte();
        
        //check header...
        if ((header[0] == 0x72)&&(header[1] == 0x44))
        {            
            // Device I/O request. Five ints follow the header: device index, file id, completion
            // id, major function and minor function.
            if ((header[2] == 0x52)&&(header[3] == 0x49))
            {                
                 //device I/O request...
                 int deviceId = packet.readInt();
                 int fileId = packet.readInt();
                 int completionId = packet.readInt();
                 int majorFunction = packet.readInt();
                 int minorFunction = packet.readInt();
                 // This is the default status. A major function with no matching case, such as the
                 // default branch below, sends it back unchanged.
                 int result = 0xC0000010;
                 // questLen is the number of bytes of responseData that sendDeviceIoResponse
                 // appends after the 20-byte completion header.
                 int questLen = 0;
                 // The writer wraps the shared responseBuffer, which is reused for every request,
                 // so each response has to be sent before the next request is built.
                 PacketWriter responseData = new PacketWriter(responseBuffer, 0, 1024);
                 // resultHolder is reset so that cases which never set it report zero in the
                 // completion's size field.
                 resultHolder[0] = 0;
                 // The index is checked against deviceCount rather than devices.length, so grown
                 // but unused array slots are rejected. No completion is sent for a bad index.
                 if ((deviceId < 0)||(deviceId >= deviceCount)||(devices[deviceId] == null))
                 {
                     Log.log("IRP for bad device " + deviceId + "\n");
                     //release the packet when nothing is left to read...
                     if (packet.positionAt(0) == packet.getLimit())
                     {
                        packet.release();
                     }
                     return;
                 }
                 // device is the same object as devices[deviceId], which the cases below index
                 // again. Both are used for type checks and calls.
                 FileSystemHandler device = devices[deviceId];
                 
                 //switch device...
                 switch (device.getDeviceType())
                 {
                 // Only device types 1, 2, 4 and 8 get major-function handling. Any other type
                 // reaches the outer default, which logs the request and sends no completion.
                 case 1:
                 case 2:
                 case 4:
                 case 8:
                     {
                         //switch major...
                         switch (majorFunction)
                         {
                         //create
                         case 0x00000000: 
                             // Create layout: desired access, 8 skipped bytes, two ints that are
                             // read and discarded, share access, create disposition, then the path
                             // length in bytes followed by the UTF-16LE path.
                             int desiredAcces = packet.readDword();
                             packet.skip(8);
                             packet.readInt();
                             packet.readInt();
                             int shareAcess = packet.readInt();
                             int createDisposition = packet.readInt();
                             int pathLen = packet.readInt();
                             String fileName = ""; 
                             //unicode...
                             if ((pathLen > 0)&&((pathLen / 2) < 256))
                             {
                                 char[] path = new char[pathLen / 2];                                 
                                 byte[] bytes = readUnicodeString(packet, path, pathLen);
                                 //to string...
                                 String name = new String(path).trim();
                                 //fix...
                                 try
                                 {
                                     String decoded = new String(bytes, "UTF-16LE").trim();
                                     name = decoded;
                                 }
                                 catch (Exception e) {}
                                 fileName = name;
                             }
                             else if (pathLen > 0)
                             { 
                                 //read at most 255 chars...
                                 char[] path = new char[255];
                                 byte[] bytes = readUnicodeString(packet, path, 510);                            
                                 //to string...
                                 String name = new String(path).trim();
                                 //fix...
                                 try
                                 {
                                     String decoded = new String(bytes, "UTF-16LE").trim();
                                     name = decoded;
                                 }
                                 catch (Exception e) {}
                                 fileName = name;
                             }        
                             //handle...
                             result = devices[deviceId].create(deviceId, desiredAcces, shareAcess, createDisposition, resultHolder, fileName);           
                             // One zero payload byte follows the header for create.
                             questLen = 1;
                             responseData.writeByte(0);
                             break;
                             
                         //close
                         case 0x00000002:
                             //handle...
                             result = devices[deviceId].close(fileId);                 
                             // questLen is 0, so the zero byte written next is not appended to the
                             // completion.
                             questLen = 0;
                             responseData.writeByte(0);
                             break;
                         //read
                         case 0x00000003:
                             {
                                 //printers are not readable...
                                 if (devices[deviceId].deviceType == 4)
                                 {
                                     result = 0xC00000BB; 
                                     questLen = 0;
                                     responseData.writeByte(0);
                                     break;
                                 }
                                 //length
                                 int length = packet.readInt();
                                 //offset
                                 long offset = 0;                       
                                 // The offset is 8 bytes when at least 8 bytes remain, otherwise
                                 // it is a 4-byte value read as unsigned. For example, an int of
                                 // -1 becomes 4294967295 through the mask.
                                 if ((packet.getLimit() - packet.getPosition()) > 7)
                                     offset = packet.readLong();
                                 else
                                     offset = packet.readInt() & 0xffffffffL;
                                 // A negative length is rejected with questLen still 0, so no
                                 // payload is sent.
                                 if (length < 0)
                                 {
                                     result = 0xC000000D;
                                     break;
                                 }
                                 //no permission
                                 if (!checkAccess(deviceId, fileId))
                                 {
                                     result = 0xC0000008;
                                     break;
                                 }
                                 //no more than the file holds from offset on...
                                 length = devices[deviceId].readable(fileId, length, offset);
                                 //handle...
                                 byte[] data = readBuffer;
                                 // readBuffer only grows. It keeps the largest length seen so far
                                 // and is shared by reads and writes, so a 10000-byte read
                                 // replaces the 4096-byte buffer for every later request.
                                 if (data.length < length)
                                 {
                                     data = new byte[length];
                                     readBuffer = data;
                                 }
                                 //read file...
                                 result = devices[deviceId].read(fileId, data, length, offset, resultHolder);
                                 // The bytes actually read become the payload length. The writer
                                 // over responseBuffer is released and replaced by one that wraps
                                 // the read data itself, so the data is appended without another
                                 // copy.
                                 questLen = resultHolder[0];
                                 responseData.release();
                                 responseData = new PacketWriter(data, 0, questLen);
                             }
                             break;
                         //write
                         case 0x00000004:
                             {
                                 // The payload is prepared before any checks, so even a rejected
                                 // write answers with one zero byte.
                                 questLen = 1;
                                 responseData.writeByte(0);
                                 //writing size
                                 int length = packet.readInt();
                                 //offset
                                 long offset = packet.readLong();
                                 // The data must fit in what is left after the 20 bytes skipped
                                 // next. For example, with 120 bytes remaining, at most 100 may be
                                 // written.
                                 if ((length < 0)||(length > packet.getLimit() - packet.getPosition() - 20))
                                 {
                                     result = 0xC000000D;
                                     break;
                                 }
                                 packet.skip(20);  
                                 //no permission
                                 if (!checkAccess(deviceId, fileId))
                                 {
                                     result = 0xC0000008;
                                     break;
                                 }
                                 //handle...
                                 byte[] data = readBuffer;
                                 if (data.length < length)
                                 {
                                     data = new byte[length];
                                     readBuffer = data;
                                 }
                                 // copyBytes reads from the current position without moving it, so
                                 // the skip after the write is what moves past the data. The order
                                 // is copy, write, then skip.
                                 packet.copyBytes(data, 0, packet.getPosition(), length);
                                 result = devices[deviceId].write(fileId, data, length, offset, resultHolder);
                                 packet.skip(length);                             
                             }
                             break;
                         //query information
                         case 0x00000005:
                             // Query information is only served for device type 8. Other types get
                             // the same status as a failed access check.
                             if (device.getDeviceType() != 8)
                             {
                                 result = 0xC0000008;
                                 break;
                             }
                             int securityLen = packet.readInt();
                             //handle...     
                             int begin = responseData.getPosition();
                             try
                             {
                                 result = DiskFileHandler.queryInformation(fileId, securityLen, responseData, this, device);
                             }
                             catch (Exception e) {}
                             //length...
                             resultHolder[0] = responseData.getPosition() - begin;
                             questLen = resultHolder[0];      
                             break;
                         //set information
                         case 0x00000006:
                             if (device.getDeviceType() != 8)
                             {
                                 result = 0xC0000008;
                                 break;
                             }
                             // setFileInfo reads its input from the request packet and is not
                             // given responseData, so the measured growth below is zero and no
                             // payload is sent.
                             int setInfoLength = packet.readInt();     
                             //handle...     
                             begin = responseData.getPosition();
                             try
                             {
                                 result = DiskFileHandler.setFileInfo(fileId, setInfoLength, packet, this, device);
                             }
                             catch (Exception e) {}
                             //length...
                             resultHolder[0] = responseData.getPosition() - begin;
                             questLen = resultHolder[0];      
                             break; 
                         //volume information
                         case 0x0000000a:
                             if (device.getDeviceType() != 8)
                             {
                                 result = 0xC0000008;
                                 break;
                             }
                             // The volume information length comes first, and the answer is
                             // measured on responseData the same way as for query information.
                             int volumeInfoLength = packet.readInt();     
                             //handle...     
                             begin = responseData.getPosition();
                             try
                             {
                                 result = DiskFileHandler.queryVolumeInformation(fileId, volumeInfoLength, responseData, this, device);
                             }
                             catch (Exception e) {}
                             //length...
                             resultHolder[0] = responseData.getPosition() - begin;
                             questLen = resultHolder[0];      
                             break;
                         //directory control
                         case 0x0000000c:
                             if (device.getDeviceType() != 8)
                             {
                                 result = 0xC0000008;
                                 break;
                             }
                             switch(minorFunction)
                             {
                             //query directory
                             case 0x00000001:
                                 // Query directory layout: output length, 1 skipped byte, name
                                 // length, 23 skipped bytes, then the name. The name is decoded
                                 // exactly as in create.
                                 int lengthToRead = packet.readInt();     
                                 packet.skip(1);     
                                 int nameLen = packet.readInt();
                                 packet.skip(23);
                                 //as in create...
                                 fileName = ""; 
                                 //unicode...
                                 if ((nameLen > 0)&&((nameLen / 2) < 256))
                                 {
                                     char[] path = new char[nameLen / 2];                                 
                                     byte[] bytes = readUnicodeString(packet, path, nameLen);
                                     //to string...
                                     String name = new String(path).trim();
                                     //fix...
                                     try
                                     {
                                         String decoded = new String(bytes, "UTF-16LE").trim();
                                         name = decoded;
                                     }
                                     catch (Exception e) {}
                                     fileName = name;
                                 }
                                 else if (nameLen > 0)
                                 { 
                                     //read at most 255 chars...
                                     char[] path = new char[255];
                                     byte[] bytes = readUnicodeString(packet, path, 510);                            
                                     //to string...
                                     String name = new String(path).trim();
                                     //fix...
                                     try
                                     {
                                         String decoded = new String(bytes, "UTF-16LE").trim();
                                         name = decoded;
                                     }
                                     catch (Exception e) {}
                                     fileName = name;
                                 }         
                                 //handle...     
                                 begin = responseData.getPosition();
                                 try
                                 {
                                     result = DiskFileHandler.queryDirectory(fileId, lengthToRead, fileName, responseData, this, device);
                                 }
                                 catch (Exception e) {}
                                 //length...
                                 resultHolder[0] = responseData.getPosition() - begin;
                                 questLen = resultHolder[0];     
                                 // At least one payload byte is appended even when queryDirectory
                                 // wrote nothing, while the size field in resultHolder stays 0.
                                 if (questLen == 0)
                                     questLen++;
                                 break;
                             //change notification
                             case 0x00000002:
                                 // Change notification consumes one int, and the result of
                                 // applyOptions becomes the status with no payload.
                                 lengthToRead = packet.readInt();     
                                 try
                                 {
                                     result = DiskFileHandler.applyOptions(fileId, lengthToRead, this, device);
                                 }
                                 catch (Exception e) {}
                                 //length...
                                 resultHolder[0] = 0;
                                 questLen = 0;     
                                 break;                                   
                             // An unknown minor function gets the same status as a negative length
                             // and is logged.
                             default:
                                 result = 0xC000000D;
                                 Log.log("Invalid Parameter: IRP major=" + majorFunction + " minor=" + minorFunction); 
                                 break;
                             }
                             break;
                         //device control
                         case 0x0000000e:
                             // Device control reads the output length, discards two ints and skips
                             // 20 bytes. It then swaps in a fresh writer of 20 + outputLength
                             // bytes, writes nothing to it, and answers with the invalid-parameter
                             // status and zero length.
                             int outputLength = packet.readInt();     
                             packet.readInt();     
                             packet.readInt();
                             //skip....
                             packet.skip(20);                          
                             //handle...     
                             responseData.release();
                             responseData = new PacketWriter(20 + outputLength);
                             begin = responseData.getPosition();  
                             result = 0xC000000D;
                             //length...
                             resultHolder[0] = responseData.getPosition() - begin;
                             questLen = resultHolder[0];     
                             break;                                   
                         //lock control
                         case 0x00000011:
                             if (device.getDeviceType() != 8)
                             {
                                 result = 0xC0000008;
                                 break;
                             }
                             // Lock control consumes one int and reports status 0 with no payload,
                             // for type 8 only.
                             packet.readInt();     
                             responseData.writeByte(0);
                             result = 0;
                             questLen = 0;
                             resultHolder[0] = 0;
                             break;
                         // An unknown major function is logged and keeps the initial default
                         // status, and a completion is still sent because that status differs from
                         // 259.
                         default:
                             Log.log("Unknown protocol:\n IRP major=" + majorFunction + " minor=" + minorFunction); 
                             break;
                         }                    
                         //answer unless pending...
                         if (result != 259)
                             sendDeviceIoResponse(deviceId, completionId, result, resultHolder[0], responseData, questLen);                                      
                     }
                     break;
                 // Device types without handling only log, so no completion reaches the client for
                 // them.
                 default:
                     Log.log("IRP for bad device " + deviceId + "\n"); 
                     break;
                 }                                   
                 //release the packet when nothing is left to read...
                 if (packet.positionAt(0) == packet.getLimit())
                 {
                    packet.release();
                 }
                 return;
            }
            else if ((header[2] == 0x6e)&&(header[3] == 0x49))
            {
                //server announce: version major and minor, then the client id...
                packet.skip(4);
                int len = packet.getLength();
                
                //get client id...
                clientVersion = (int)packet.readInt();
                
                //incomplete packet?
                if (len < 12)
                {
                    clientVersion = (int)0x815ED39D;                   
                }    
                              
                // Reply with version and client id...
                int questLen = 4 + 2 * 2 + 4;
                PacketWriter responseData = new PacketWriter(questLen);                
                responseData.writeAscii("rDCC", 4);
                //version major
                responseData.writeShort(1);
                //version minor
                responseData.writeShort(5);
                responseData.writeDword(clientVersion);
                responseData.finish();
                //send packet to the client!
                try
                {
                    sendPacket(responseData);
                }
                catch (Exception e)
                {
                    Log.logException(e);
                }
                //free...
                responseData.release();    
                
                ////////computer name...
                if (owner != null)
                {
                    // Client name handling: a leading dot is removed and the name is cut to 14
                    // chars. For example, ".WORKSTATION-NUMBER7" becomes "WORKSTATION-NUMBER7" (19
                    // chars), and the expression 19 - (19 - 14) keeps "WORKSTATION-NU".
                    String sessionHost = owner.settings.clientName;
                    if (sessionHost.startsWith("."))
                    {
                        sessionHost = sessionHost.substring(1);
                    }
                    if (sessionHost.length() > 14)
                    {
                        sessionHost = sessionHost.substring(0, sessionHost.length() - (sessionHost.length() - 14));
                    }
                    // header, flags, code page and length, then the unicode name with terminator
                    int clTl = 2 + 2 + 4 + 4 + 4 + (sessionHost.length() + 1) * 2;
                    questLen = clTl;
                    responseData = new PacketWriter(questLen);                  
                    //component "rD"
                    responseData.writeShort(0x4472);
                    //packet id "NC"
                    responseData.writeShort(0x434e);
                    //unicode flag
                    responseData.writeInt(1);
                    //code page
                    responseData.writeDword(0x00000000);
                    //name length in bytes...
                    responseData.writeInt((sessionHost.length() + 1) << 1);
                    //unicode name
                    responseData.writeUnicode(sessionHost, ((sessionHost.length() + 1) << 1) - 2);
                    responseData.finish();
                    //send packet to the client!
                    try
                    {
                        sendPacket(responseData);
                    }
                    catch (Exception e)
                    {
                        Log.logException(e);
                    }
                    //free...
                    responseData.release();  
                }
                
                //release the packet when nothing is left to read...
                if (packet.positionAt(0) == packet.getLimit())
                {
                    packet.release();
                }
                return;
            }   
            else if ((header[2] == 0x43)&&(header[3] == 0x43))
            {
                //client id confirmed, announce devices...
                sendDeviceList();
                
                //release the packet when nothing is left to read...
                if (packet.positionAt(0) == packet.getLimit())
                {
                    packet.release();
                }
                return;
            }
            else if ((header[2] == 0x72)&&(header[3] == 0x64))
            {
                // One dword is consumed and ignored, and no reply is sent.
                packet.readDword();
                
                //release the packet when nothing is left to read...
                if (packet.positionAt(0) == packet.getLimit())
                {
                    packet.release();
                }
                return;
            }
            else if ((header[2] == 0x50)&&(header[3] == 0x53))
            {
                //client capabilities...
                int questLen = 80;
                PacketWriter responseData = new PacketWriter(questLen);
                
                //rDPC...
                responseData.writeAscii("rDPC" , 4);
                responseData.writeInt(5);
                responseData.writeShort(1);
                responseData.writeShort(40);
                responseData.writeInt(1);
                responseData.writeInt(2);
                responseData.writeShort(2);
                responseData.writeShort(5);
                responseData.writeShort(1);
                responseData.writeShort(5);
                responseData.writeShort(0xffff);
                responseData.writeShort(0x0);
                responseData.writeInt(0);
                responseData.writeInt(3);
                responseData.writeInt(0);
                responseData.writeInt(0);
                responseData.writeShort(2);
                responseData.writeShort(8);
                responseData.writeInt(1);
                responseData.writeShort(3);
                responseData.writeShort(8);
                responseData.writeInt(1);
                responseData.writeShort(4);
                responseData.writeShort(8);
                responseData.writeInt(1);
                responseData.writeShort(5);
                responseData.writeShort(8);
                responseData.writeInt(1);
                responseData.finish();
                //send packet to the client!
                try
                {
                    sendPacket(responseData);
                }
                catch (Exception e)
                {
                    Log.logException(e);
                }
                //free...
                responseData.release();
               
                //release the packet when nothing is left to read...
                if (packet.positionAt(0) == packet.getLimit())
                {
                    packet.release();
                }
                return;
            }
        }
        //printer packets
        else if ((header[0] == 0x52)&&(header[1] == 0x50))
        {
            // Any exception from printer handling is logged, the packet is released under the
            // usual test, and the method returns without sending anything.
            try
            {
                //printer cache
                if ((header[2] == 0x43)&&(header[3] == 0x50))
                {
                    //process..
                    handlePrinterCache(packet);
                    //release the packet when nothing is left to read...
                    if (packet.positionAt(0) == packet.getLimit())
                    {
                        packet.release();
                    }
                    return;
                }
                //printer using XPS...
                else if ((header[2] == 0x43)&&(header[3] == 0x55))                                                
                {
                    //handle...     
                    int devId = packet.readInt();
                    packet.skip(4);     
                                       
                    if ((devId >= 0)&&(devId < deviceCount)&&(devices[devId] != null)&&(devices[devId].properties != null))
                    {
                        if (devices[devId].deviceType != 4)
                        {
                            Log.log("Device not of printer type: " + devices[devId].deviceType);
                        }
                        else 
                        {
                            //get printer...
                            PrintSession printer = (PrintSession)devices[devId].properties.get("PRINTER");
                            if (printer != null)
                            {
                                printer.xpsAccepted = true;                                
                                Log.log("Printer accepted as XPS device: " + printer.printerName);
                            }    
                        }
                    }
                    //release the packet when nothing is left to read...
                    if (packet.positionAt(0) == packet.getLimit())
                    {
                        packet.release();
                    }
                    return;
                }
            }
            catch (Exception e)
            {
                Log.log("Printer processing error: " + e.getMessage());
            
                //release the packet when nothing is left to read...
                if (packet.positionAt(0) == packet.getLimit())
                {
                    packet.release();
                }
                return;
            }
        }      

        //release the packet when nothing is left to read...
        if (packet.positionAt(0) == packet.getLimit())
        {
            // Unmatched headers land here, including first pairs that matched but had an unknown
            // second pair. The four header ints are printed back to back in decimal, so bytes 1,
            // 2, 3, 4 log as "1234".
            packet.release();
        }   
        
        //unknown packet..
        Log.log ("Unkown protocol\n: GARRONO packet type " + header[0] + header[1] + 
            header[2] + header[3] + "\n");    
    } 
    /**
     * Computes the size of the device list announcement.
     * @return size in bytes
     */
    private int getDeviceListSize()    
    {
        // This must match what sendDeviceList writes exactly, because the writer is sized from it.
        // That is 8 header bytes plus 20 per device: type, id, 8-byte DOS name and one length
        // field.
        int size = 8 + (syncedDeviceCount[0] * 20);
        // Each device of type 4 must have properties containing a PrintSession, or this loop
        // throws.
        for ( int i = 0 ; i < syncedDeviceCount[0] ; i++ )
        {
            //printer...
            if (devices[i].deviceType == 4)
            {
                // Printers add 24 fixed bytes, both names with 2-byte terminators, and the cached
                // config. For example, driver "ABC" and printer "P1" with no config give 8 + 20 +
                // 24 + 8 + 6 = 66.
                int arl = 0;
                PrintSession printer = (PrintSession)devices[i].properties.get("PRINTER");
                if (printer.cachedConfig != null)
                {
                    arl = printer.cachedConfig.length;
                }
                
                //fixed printer fields...
                size += 24;
                
                //strings and cached data...
                size += 2 * (printer.driverName.length()) + 2;      
                size += 2 * (printer.printerName.length()) + 2;       
                size += arl;       
            }
        }       
        return size;
    }    
    /**
     * Add a device to the list.
     * @param device device handler
     * @return success
     */
    public final boolean addDevice(FileSystemHandler device)
    {
        // The array doubles when full. For example, the 17th device grows 16 slots to 32. The
        // method returns true in every case.
        if (deviceCount >= this.devices.length)
            this.devices = Arrays.copyOf(this.devices, this.devices.length * 2);
        this.devices[deviceCount] = device;            
        deviceCount++;
        return true;
    }    
    /**
     * Announce to client available devices.
     */
    private void sendDeviceList()
    {   
        String answer = "rDAD";
        
        //create packet...
        syncedDeviceCount[0] = deviceCount;        
        PacketWriter responseData =  new PacketWriter(getDeviceListSize());        
        responseData.writeAscii(answer, 4);
        //device count
        responseData.writeInt(syncedDeviceCount[0]);
        
        //add all devices...
        for (int i = 0; i < syncedDeviceCount[0]; i++)
        {
            //device type
            responseData.writeInt(devices[i].deviceType);
            //device id
            responseData.writeInt(i);
            //dos name
            byte[] bytes = devices[i].dosName;
            // Each device writes 8 bytes of its DOS name.
            responseData.writeBytes(bytes, 8);                       
            
            int arl = 0;
            PrintSession printer = null;
            switch (devices[i].deviceType)
            {                
            case 4:
                //print...
                printer = (PrintSession)devices[i].properties.get("PRINTER");
                
                //name lengths and cached data length
                int driverLen = 2*(printer.driverName.length()) + 2;      
                int drl = 2*(printer.printerName.length()) + 2;       
                arl = 0;
                if (printer.cachedConfig != null)
                {
                    arl = printer.cachedConfig.length;
                }
                    
                //flags...
                int flags = 0;
                if (printer.defaultPrinter)
                    flags |= 0x00000002;
                if (printer.networkPrinter)
                    flags |= 0x00000004;
                if (printer.tsPrinter)
                    flags |= 0x00000008;
                if (printer.xpsFormat)
                    flags |= 0x00000010;
                
                //length all...
                responseData.writeInt(24 + driverLen + drl + arl);
                
                responseData.writeInt(flags);
                responseData.skip(8);
                responseData.writeInt(driverLen);
                responseData.writeInt(drl);
                responseData.writeInt(arl);
                
                //driver name
                responseData.writeUnicode(printer.driverName, driverLen-2);
                //printer name
                responseData.writeUnicode(printer.printerName, drl-2);
                //cached data included...
                if ((printer.cachedConfig != null)&&(arl > 0))
                {
                    bytes = printer.cachedConfig;
                    // copyFrom writes at the current position and does not advance it, so the skip
                    // that follows moves the writer past the cached config.
                    responseData.copyFrom(bytes, 0, responseData.getPosition(), bytes.length);
                    responseData.skip(bytes.length);
                    if (owner != null)
                    {
                       if (!printer.defaultSettings)                            
                       {
                           Log.log("Unique printer settings: " + printer.cacheKey);
                       }   
                       else
                           Log.log("Default printer settings: " + printer.cacheKey);
                    }
                }
                break;
            default:
                //no additional data
                responseData.writeDword(0);
                break;
            }
        }
        responseData.finish();
        
        //send packet to the client!
        try
        {
            sendPacket(responseData);
        }
        catch (Exception e)
        {
            Log.logException(e);
        }
        responseData.release();
    } 
    /**
     * Reads a UTF-16LE string; the chars get the low bytes only.
     * @param in data input stream
     * @param data char buffer
     * @param size length in bytes
     * @return raw bytes
     */
    public static byte[] readUnicodeString(PacketReader in , char[] data , int size)
    {      
        // Reads size/2 byte pairs. With an odd size, the last byte of the returned array stays
        // zero and one input byte is left unread. The data array must hold at least size/2 chars.
        byte[] utf = new byte[size];
        int j = 0;
        int stringLen = size / 2;            
        
        for (int i = 0; i < stringLen; i++)
        {
            utf[j] = (byte)in.readByte();
            // Casting a byte to char sign-extends it, so a low byte of 0xE9 (-23) becomes the char
            // 0xFFE9, not 0x00E9. Callers therefore prefer the UTF-16LE decode of the returned
            // bytes.
            data[i] = (char) utf[j++];
            utf[j] = (byte)in.readByte();
            j++;
        }
        
        return utf;
    }
    /**
     * Send device completion status.
     * 
     * @param sid device id
     * @param completionId completion id
     * @param result device status
     * @param cbSize size
     * @param data data
     * @param len data length
     */
    private void sendDeviceIoResponse(int sid, int completionId, int result, int cbSize, PacketWriter data, int len)
    {        
        String answer = "rDCI";
        PacketWriter responseData;
        // The completion header is 20 bytes: a 4-byte tag plus four ints. The buffer grows to fit
        // and is kept, so a 5000-byte read payload leaves it at 5020 bytes.
        if (deviceInfoBuffer.length < (len + 20))
        {
            deviceInfoBuffer = new byte[len + 20];
        }
        responseData = new PacketWriter(deviceInfoBuffer, 0, len + 20);
        
        //add type....
        responseData.writeAscii(answer, 4);
        
        //add header data...
        responseData.writeInt(sid);
        responseData.writeInt(completionId);
        responseData.writeInt(result);
        responseData.writeInt(cbSize);
        
        //add content...
        responseData.append(data, 0, responseData.getPosition(), len);
        
        responseData.finish();
        
        //send packet to the client!
        try
        {
            sendPacket(responseData);
        }
        catch (Exception e)
        {
            Log.logException(e);
        }         
        responseData.release();
        // The caller's payload writer is released here, so callers must not use it after this
        // call.
        data.release();
    }    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    //Device access control...
    /**
     * Checks whether a file id may be used on a device.
     * @param sid device id
     * @param fileId file id
     * @return allowed
     */
    private boolean checkAccess(int sid, int fileId)
    {
        // Device types 1, 2, 4 and 32 only allow file id 0. Type 8 needs an open-file entry. Every
        // other type passes.
        switch (devices[sid].deviceType)
        {
        case 1:
        case 2:
        case 4:
        case 32:
            if (fileId != 0)
                return false;
            break; 
        //file system...
        case 8:  
            Map part = devices[sid].getFiles();
            FileRefresher search = null;
            if (part == null)
                return false;
            // Open files are keyed by the file id as decimal text, so id 7 is looked up as "7".
            // The entry's retryCount must equal the device index.
            search = (FileRefresher)part.get("" + fileId);
            if (search == null)
                return false;
            if (search.retryCount != sid)
                return false;
            break;                            
        default:
            break;
        }
        return true;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    //printer
    /**
     * Manage print cache.
     * @param p RDP packet
     * @throws UnsupportedEncodingException 
     */
    private void handlePrinterCache(PacketReader p) throws UnsupportedEncodingException
    {
        // The first int selects the cache operation: 1 add, 2 update, 3 delete, 4 rename.
        int caching = p.readInt();        
        switch (caching)
        {
        //add printer...
        case 0x01:
            {
                p.copyBytes(new byte[8], 0, p.getPosition(), 8);
                p.skip(8);
                // After 8 bytes, four byte lengths follow. The PnP and driver names are skipped
                // unchecked, and only the printer name and data are kept.
                int pnpNameLen = p.readInt();
                int driverNameLen = p.readInt();
                int nameLen = p.readInt();
                int dataLen = p.readInt();
                
                p.skip(pnpNameLen);
                p.skip(driverNameLen);
                // The sum is taken as long so large lengths cannot wrap. For example, 0x7FFFFFFF +
                // 10 as an int would go negative and pass the comparison.
                if ((nameLen < 2)||(dataLen < 0)||((long)nameLen + dataLen > p.getLimit() - p.getPosition()))
                    break;
                
                // Names of 510 bytes or more are ignored with no log.
                if (nameLen < 510)                                    
                {
                    //printer name..
                    byte[] name = new byte[nameLen-2];                
                    p.copyBytes(name, 0, p.getPosition(), nameLen-2);
                    p.skip(nameLen);
                    
                    //get data...
                    byte[] data = new byte[dataLen];
                    p.copyBytes(data, 0, p.getPosition(), dataLen);
                    p.skip(dataLen);                               
                    
                    //save...
                    savePrinterBlob(new String(name,"UTF-16LE"), data);
                }
            }
            break;
        //update printer settings...
        case 0x02:
            {
                // Update carries only the name and data lengths, then the same name and data as
                // add.
                int nameLen = p.readInt();
                int dataLen = p.readInt();
                if ((nameLen < 2)||(dataLen < 0)||((long)nameLen + dataLen > p.getLimit() - p.getPosition()))
                    break;
                if (nameLen < 510)                                    
                {
                    byte[] name = new byte[nameLen-2];                
                    p.copyBytes(name, 0, p.getPosition(), nameLen-2);
                    p.skip(nameLen);
                    
                    //get data...
                    byte[] data = new byte[dataLen];
                    p.copyBytes(data, 0, p.getPosition(), dataLen);
                    p.skip(dataLen); 
                    
                    //save...
                    savePrinterBlob(new String(name,"UTF-16LE"), data);
                }
            }
            break;            
        //delete printer...
        case 0x03 :
            {
                // Delete removes the blob from the session map, clears the matching printer's
                // cached config, and then deletes the file.
                int nameLen = p.readInt();
                if ((nameLen < 2)||(nameLen > p.getLimit() - p.getPosition()))
                    break;
                byte[] name = new byte[nameLen-2];                
                p.copyBytes(name, 0, p.getPosition(), nameLen-2);
                p.skip(nameLen);
                
                String printerName = new String(name,"UTF-16LE");          
                //remove from everywhere...
                if ((owner != null)&&(owner.printerBlobs != null))
                {
                    owner.printerBlobs.remove(printerName);
                }    
                PrintSession printer = findPrinter(printerName);
                if (printer != null)
                    printer.cachedConfig = null;
                //remove from fs...
                deletePrinterBlob(printerName);
            }
            break;
        //rename printer
        case 0x04 :
            {
                int oldNameLen = p.readInt();
                int newNameLen = p.readInt();
                if ((oldNameLen < 2)||(newNameLen < 2)||((long)oldNameLen + newNameLen > p.getLimit() - p.getPosition()))
                    break;
                          
                //old name
                byte[] oldName = new byte[oldNameLen-2];                
                p.copyBytes(oldName, 0, p.getPosition(), oldNameLen-2);
                p.skip(oldNameLen);
                //new name
                byte[] newName = new byte[newNameLen-2];                
                p.copyBytes(newName, 0, p.getPosition(), newNameLen-2);
                p.skip(newNameLen);
                
                String printerNameOld = new String(oldName,"UTF-16LE");  
                String printerNameNew = new String(newName,"UTF-16LE");  
                
                //move the settings to the new name...
                byte[] blob = null;
                // The blob moves to the new name. Any blob already stored under the new name is
                // dropped first, so if the old name had none, the new name ends up with none.
                if ((owner != null)&&(owner.printerBlobs != null))
                {
                    blob = owner.printerBlobs.remove(printerNameOld);                    
                    owner.printerBlobs.remove(printerNameNew);                    
                    if (blob != null)
                        owner.printerBlobs.put(printerNameNew, blob);
                }
                                    
                //printer...
                PrintSession printerOld = findPrinter(printerNameOld);
                PrintSession printerNew = findPrinter(printerNameNew);
                // The old printer loses its cached config. The new one gets a private copy of the
                // moved blob, or null when there is none.
                if (printerOld != null)
                    printerOld.cachedConfig = null;
                //copy the settings to the renamed printer
                if ((printerNew != null)&&(blob != null))                    
                {
                    byte[] copy = new byte[blob.length];
                    for ( int i = 0 ; i < copy.length ; i++ )
                    {
                        copy[i] = blob[i];
                    }    
                    printerNew.cachedConfig = copy;
                }
                else if (printerNew != null)
                    printerNew.cachedConfig = null;
                //rename file...
                renamePrinterBlob(printerNameOld, printerNameNew);
            }
            break;
        default:
            Log.log("Unknown rinter cache type: " + caching);
        }
    }
    /**
     * Finds a printer by its cache key.
     * @param pName printer name
     * @return printer object
     */
    private PrintSession findPrinter(String pName)
    {
        // Printers are matched by cacheKey, not by printerName. An empty cacheKey never matches,
        // and the first match in device order wins.
        for (int i = 0; i < deviceCount; i++)
        {
            if (devices[i].deviceType == 4)
            {
                PrintSession printer = (PrintSession)devices[i].properties.get("PRINTER");
                if (printer != null)
                {
                    if ((printer.cacheKey.length() > 0)&&(printer.cacheKey.equals(pName)))
                        return printer;
                }    
            }
        }
        return null;
    }
    /**
     * Stores printer settings in the session and in the file cache.
     * @param printerName printer name
     * @param settings settings byte[]
     */
    private void savePrinterBlob(String printerName, byte[] settings)
    {
        // Without an owner map the method returns before anything is stored or written.
        if ((owner == null)||(owner.printerBlobs == null))
            return;
        // A blob of equal length that differs at any index, for example index 3, counts as
        // changed. A blob with a different length is always changed.
        byte[] old = (byte[])owner.printerBlobs.get(printerName);
        boolean changed = true;
        
        if (old != null)
        {
            if ((old.length == settings.length))
            {
                changed = false;
                for ( int s = 0 ; s < settings.length ; s++ )
                {
                    if (old[s] != settings[s])
                    {
                        changed = true;
                        break;
                    }
                }
            }
        }
        else
            changed = true;
        
        // On a change the map stores the settings array itself, not a copy. The browser is then
        // sent a script call carrying the printer name as Base64 of its UTF-8 bytes.
        if (changed)
        {
            //saved for user...
            owner.printerBlobs.put(printerName, settings);
            if (owner != null)
            {
                try
                {
                    String base64 = Base64.encode(printerName.getBytes("UTF-8"));                            
                    owner.connection.webSocket.send("W.printerBlob(\"" + base64 + "\");", false);
                }
                catch (Exception e) 
                {
                    Log.log("Error: " + e.getMessage());
                }            
            }
        }
        
        //write file...
        writePrinterBlob(printerName, settings, changed);        
        
        //update the active printer of the session...
        PrintSession printer = findPrinter(printerName);
        if (printer != null)
        {
            // The active printer gets a private copy when the settings changed or it has no config
            // yet.
            if ((changed)||(printer.cachedConfig == null))
            {
                byte[] copy = new byte[settings.length];
                for ( int i = 0 ; i < copy.length ; i++ )
                {
                    copy[i] = settings[i];
                }    
                printer.cachedConfig = copy;
            }
        }
    }
    /**
     * Converts text to UTF-8 bytes.
     * @param s text
     * @return bytes
     */
    public static byte[] toUtf8Bytes(String s)
    {
        byte[] d;
        try
        {
            // If UTF-8 is not supported, the bytes fall back to the platform default charset.
            d = s.getBytes("UTF-8");
        }
        catch (Exception e)
        {
            d = s.getBytes();
        }
        return d;
    } 
    /**
     * Writes the printer settings file.
     * @param printerName printer name
     * @param settings settings
     * @param changed settings changed
     */
    private void writePrinterBlob(String printerName, byte[] settings, boolean changed)
    {        
        // The cache directory path is built lazily on first use. writeAdminPrinterBlob depends on
        // it having been set here.
        if (cacheDir == null)
        {
            cacheDir = NSIOServer.getBaseDirectory() + "printer" + NSIOServer.fileSeparator;
        }
        //file access enabled->
        if (NSIOServer.printerBlobStoring)
        {
            if (sessionName.length() > 0)
            {
                //check and create dir...
                File dir = new File(cacheDir);
                try
                {
                    if (!dir.exists())
                        dir.mkdirs();
                    else if (!dir.isDirectory())
                    {
                        dir.delete();
                        dir.mkdirs();
                    }
                }
                catch (Throwable e) {}
                
                // The file key is the session name, "=>", the printer name, then "*host:port" when
                // an owner exists. For example, session "s", printer "P", host "h", port 1 gives
                // "s=>P*h:1" before encoding.
                String link = sessionName + "=>" + printerName;
                if (owner != null)
                {
                   link += "*" + owner.settings.host + ":" + owner.settings.port;
                }    
                String base64;
                try
                {
                    String _sessionName = sessionName;
                    base64 = Base64.encode(toUtf8Bytes(link));                            
                }
                catch (Exception e) 
                {
                    Log.log("Error: " + e.getMessage());
                    return;
                }
                
                //file...
                String file = cacheDir + base64;                                
                //trim off base64 padding
                while (file.endsWith("="))
                    file = file.substring(0, file.length() - 1);
                // Trailing Base64 padding is stripped from the name, so "abc==" becomes "abc".
                if(file.length() <= 0)
                    return;
                File cacheFile = new File(file);
                
                //check...
                if ((changed)||(!cacheFile.exists()))
                {
                    // An existing file or directory at the path is deleted before the new write.
                    if (cacheFile.exists()||cacheFile.isDirectory())
                    {
                        cacheFile.delete();
                    }
                    //write to FS...
                    if (WebSocketUtil.writeBytesToFile(file, settings))
                    {
                        try
                        {
                            // The timestamp is reset so the 10-day age check counts from this
                            // write.
                            cacheFile.setLastModified(System.currentTimeMillis());
                        }
                        catch (Exception e) {}
                        Log.log("Printer blob updated: " + printerName);
                    }        
                }
                else
                {
                    //rewrite when older than 10 days...
                    long age = (System.currentTimeMillis() - cacheFile.lastModified()) / 1000;
                    if (age > 864000)
                    {
                        if (cacheFile.exists()||cacheFile.isDirectory())
                        {
                            cacheFile.delete();
                        }
                        //write to FS...
                        if (WebSocketUtil.writeBytesToFile(file, settings))
                        {
                            try
                            {
                                cacheFile.setLastModified(System.currentTimeMillis());
                            }
                            catch (Exception e) {}
                            Log.log("Printer blob updated, to old: " + printerName);
                        }                                
                    }
                }
                //admin file support?
                if ((owner != null)&&(owner.adminMode))
                {
                    // In admin mode a second file is written whose key has no session name.
                    writeAdminPrinterBlob(printerName, settings, changed);
                }    
            }
        }
    }
    /**
     * Writes the admin mode printer settings file.
     * @param printerName printer name
     * @param settings printer settings
     * @param changed settings changed
     */
    private void writeAdminPrinterBlob(String printerName, byte[] settings, boolean changed)
    {                        
       // The admin key is the printer name plus host and port only. The directory creation and the
       // cacheDir initialisation are done by the calling writePrinterBlob.
       String link = printerName;
       if (owner.settings != null)
       {
          link += "*" + owner.settings.host + ":" + owner.settings.port;
       }   

       //string to b64...
       String base64;
       try
       {
           base64 = Base64.encode(toUtf8Bytes(link));                            
       }
       catch (Exception e) 
       {
           Log.log("Error: " + e.getMessage());
           return;
       }

       //file...
       String file = cacheDir + base64;                                
       //trim off base64 padding
       while (file.endsWith("="))
           file = file.substring(0, file.length() - 1);
       if(file.length() <= 0)
           return;
       File cacheFile = new File(file);

       //check...
       if ((changed)||(!cacheFile.exists()))
       {
           // The same overwrite and ten-day refresh rules apply as for the session file.
           if (cacheFile.exists()||cacheFile.isDirectory())
           {
               cacheFile.delete();
           }
           //write to FS...
           if (WebSocketUtil.writeBytesToFile(file, settings))
           {
               try
               {
                   cacheFile.setLastModified(System.currentTimeMillis());
               }
               catch (Exception e) {}
               Log.log("Admin mode printer settings updated: " + printerName);
           }        
       }
       else
       {
           //rewrite when older than 10 days...
           long age = (System.currentTimeMillis() - cacheFile.lastModified()) / 1000;
           if (age > 864000)
           {
               if (cacheFile.exists()||cacheFile.isDirectory())
               {
                   cacheFile.delete();
               }
               //write to FS...
               if (WebSocketUtil.writeBytesToFile(file, settings))
               {
                   try
                   {
                       cacheFile.setLastModified(System.currentTimeMillis());
                   }
                   catch (Exception e) {}
                   Log.log("Admin mode printer settings updated, to old: " + printerName);
               }                                
           }
       }            
    }  
    /**
     * Helper for renaming printers.
     * @param oldName old name
     * @param newName new name
     */
    private void renamePrinterBlob(String oldName, String newName)
    {        
        if (cacheDir == null)
        {
            cacheDir = NSIOServer.getBaseDirectory() + "printer" + NSIOServer.fileSeparator;
        }
        //file access enabled->
        if (NSIOServer.printerBlobStoring)
        {
            if (sessionName.length() > 0)
            {
                // The old and new keys follow the same scheme as writePrinterBlob, so they resolve
                // to the same file names that were written.
                String oldLink = sessionName + "=>" + oldName;
                String newLink = sessionName + "=>" + newName;
                if ((owner != null)&&(owner.settings != null))
                {
                   oldLink += "*" + owner.settings.host + ":" + owner.settings.port;
                   newLink += "*" + owner.settings.host + ":" + owner.settings.port;
                }   
                String oldBase64;
                String newBase64;
                try
                {
                    String _sessionName = sessionName;
                    oldBase64 = Base64.encode(toUtf8Bytes(oldLink));                            
                    String _sessionName1 = sessionName;
                    newBase64 = Base64.encode(toUtf8Bytes(newLink));                            
                }
                catch (Exception e) 
                {
                    Log.log("Error: " + e.getMessage());
                    return;
                }
                
                String oldFile = cacheDir + oldBase64;                                
                String newFile = cacheDir + newBase64;            
                
                //trim off base64 padding
                while (oldFile.endsWith("="))
                    oldFile = oldFile.substring(0, oldFile.length() - 1);
                while (newFile.endsWith("="))
                    newFile = newFile.substring(0, newFile.length() - 1);
                if((oldFile.length() <= 0)||(newFile.length() <= 0))
                    return;

                File read = new File(oldFile);
                File write = new File(newFile);                
                  
                //remove target & rename...
                if((write.exists())||(write.isDirectory()))
                {
                    write.delete();
                }       
                // A directory at the old path is deleted and nothing is moved. The result of
                // renameTo is not checked.
                if((read.isDirectory()))
                {
                    read.delete();
                }
                if(read.exists())
                {
                    read.renameTo(write);
                }    
            }
        }
    }
    /**
     * Delete printer cache for user.
     * @param printerName printer name
     */
    private void deletePrinterBlob(String printerName)
    {
        if (cacheDir == null)
        {
            cacheDir = NSIOServer.getBaseDirectory() + "printer" + NSIOServer.fileSeparator;
        }
        //file access enabled->
        if (NSIOServer.printerBlobStoring)
        {
            if (sessionName.length() > 0)
            {
                // The key is rebuilt exactly as in writePrinterBlob, so the file removed is the
                // one that was written for this session and printer.
                String link = sessionName + "=>" + printerName;
                if ((owner != null)&&(owner.settings != null))
                {
                  link += "*" + owner.settings.host + ":" + owner.settings.port;
                }   
                String base64;
                try
                {
                    String _sessionName = sessionName;
                    base64 = Base64.encode(toUtf8Bytes(link));                            
                }
                catch (Exception e) 
                {
                    Log.log("Error: " + e.getMessage());
                    return;
                }
                
                //file...
                String file = cacheDir + base64;                                
                //trim off base64 padding
                while (file.endsWith("="))
                    file = file.substring(0, file.length() - 1);
                if(file.length() <= 0)
                    return;
                File cacheFile = new File(file);
                
                //delete...
                if ((cacheFile.exists())||(cacheFile.isDirectory()))
                {
                    cacheFile.delete();
                }      
            }
        }
    }
   
}
