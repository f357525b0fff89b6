/*
 * Multiplexes dynamic channels over one virtual channel. processPacket decodes a header byte
 * holding a command nibble plus size codes, then dispatches on the command. Command 5 is the
 * capability exchange, 1 creates a channel from a registered template, 2 announces a fragmented
 * message's total length, 3 carries data and 4 closes a channel. Open channels sit in a 32-slot
 * array indexed by id minus channelStart. sendFragmented performs the reverse packing for outgoing
 * data. start2 and stop detach every channel, and after stop the slot array and registry are gone,
 * so lookups yield null and creates fail.
 */
package rdp.channel;

import app.mcs.ClientSession;
import app.mcs.PacketReader;
import app.mcs.PacketWriter;
import app.channel.ChannelHandler2;
import app.channel.VirtualChannel;

import java.util.HashMap;

public final class DynamicChannelManager
  extends VirtualChannel
  implements ChannelHandler2
{
  private String channelName;
  private int capsState = 0;
  private int protocolState = 0;
  /**
   * Maps a channel name to an unattached instance that is handed out on the next create request
   * for that name.
   */
  private HashMap<String, Object> channelRegistry = new HashMap<String, Object>();
  private DynamicChannel[] channelSlots = new DynamicChannel[32];
  // id of the channel held in slot 0, -1 until the first channel is created
  private volatile int channelStart = -1;
  
  public DynamicChannelManager(String name, ClientSession paramClientSession)
  {
    super(paramClientSession);
    this.owner = paramClientSession;
    this.channelName = name;
    this.protocolState = 1;
    
    int i=(this.channelSlots.length-1);
    for (;i>=0;i--) 
      channelSlots[i] = null; 
  }
  
  @Override
  public final String getName() {
    return this.channelName;
  }
  
  @Override
  public final int getType() { return -1065353216; }
  
  @Override
  public final void handle(PacketReader data) {
	if(owner!=null) {
	    // Incoming data is not processed here but handed to the session's dynamic router with this
	    // manager.
	    owner.router.dynamicRouter.route(this, data);
    }
  }
  
  @Override
  public final void start2() {
	try{
		if(owner!=null)
			owner.router.dynamicRouter.reset();
	}catch(Exception e) {}
	
    if (this.handler != null) {
      this.handler.close();
      this.handler = null;
    }
    
    DynamicChannel[] arrayOfDynamicChannel1;
    if ((arrayOfDynamicChannel1 = this.channelSlots) != null) {
      DynamicChannel[] arrayOfDynamicChannel2;
      int i = (arrayOfDynamicChannel2 = arrayOfDynamicChannel1).length;
      
      // Locks the slot array, as createChannel does, so a concurrent create cannot reshuffle slots
      // while every channel is detached.
      synchronized (arrayOfDynamicChannel1) {
        for (int j = 0; j < i; j++)
          if (arrayOfDynamicChannel2[j] != null) {
            arrayOfDynamicChannel2[j].detach();
            arrayOfDynamicChannel2[j] = null;
          } 
        this.channelStart = -1;
      } 
    } 
  }
  @Override
  public final void stop() {
    // start2 needs owner and channelSlots, so it must run before they are cleared.
    start2();
    this.owner = null;
    if(this.channelRegistry!=null)
    	this.channelRegistry.clear();
    this.channelRegistry = null;
    this.channelSlots = null;
    this.buffer = null;
  }
  @Override
  public final void processPacket(PacketReader bb) {
    // header byte: command in the high nibble, length size in bits 2-3, id size in bits 0-1
    int header = bb.readByte();
    int cmd = (header & 0xF0) >>> 4;
    int lengthSize = (header & 0xC) >>> 2;
    int idSize = header & 0x3;
    int channelId,
    length;
    String result;
    DynamicChannel channel;
    switch (cmd) {
    case 5:
      // For versions 2 and 3 four further 16-bit values are read, which moves the packet position
      // past them.
      bb.skip(1);
      this.capsState = bb.readShort();
      if (this.capsState == 2 || this.capsState == 3) {
        new StringBuilder().append(this.capsState).append(": ").append(bb.readShort()).append("=").append(bb.readShort())
            .append("=").append(bb.readShort()).append("=").append(bb.readShort());
      } 
      sendCapabilities();
      // State 2 stops handleCreate from sending its own capability reply later.
      this.protocolState = 2;
      break;
    case 1:
      handleCreate(idSize, bb);
      break;
    case 2:
      channelId = readValue(bb, idSize);
      length = readValue(bb, lengthSize);
      if ((channel = getChannel(channelId)) != null) {
        // A negative length drops any pending reassembly, so later data packets for this id go
        // straight to onReceive.
        if (length < 0) {
          channel.setBuffer(null, 0);
          com.Log.log("Dynamic channel announced invalid length: " + channelId + " = " + length);
          break;
        }
        // The first fragment's own payload is appended at once, so threshold counts it too.
        channel.setBuffer(new PacketWriter(length), length);
        dispatchData(channelId, bb);
      } 
      break;
    case 4:
      channelId = readValue(bb, idSize);
      closeChannel(channelId);
      PacketWriter pkt = new PacketWriter(4);
      // The id is written first at offset 1 because its size code must go into the header byte at
      // offset 0, as in sendFragmented.
      pkt.seek(1);
      int sz = writeValue(pkt, channelId);
      int end = pkt.position();
      pkt.seek(0);
      pkt.writeByte(0x40 | sz & 0x3); 
      pkt.seek(end);
      pkt.finish();
      
      try {
        sendPacket(pkt);
      } catch (Exception e) {
        com.Log.log(e);
      } break;
    case 3:
      channelId = readValue(bb, idSize);
      dispatchData(channelId, bb);
      break;
    default:
      result = "";
      for (int i = bb.limit() - bb.position(), k = 0; k < i; k++) {
        int m = bb.readByte();
        result = result + (char)m;
      } 
      com.Log.log("ERROR_INTERNAL_ERROR: " + header + ":" + result);
    } 
    // The packet is released only when every byte was consumed. A partly read packet is left
    // alone.
    if (bb.position() == bb.limit())
      bb.release(); 
  }
  
  // reads a value stored in 1, 2 or 4 bytes according to the size code
  private static int readValue(PacketReader bb, int size) {
    int value;
    switch (size) {
      case 0:
        value = bb.readByte();
        break;
      case 1:
        value = bb.readShort();
        break;
      default:
        value = bb.readInt();
        break;
    }
    return value;
  }
  
  // writes the value in the smallest of 1, 2 or 4 bytes and returns the size code
  private static int writeValue(PacketReader pkt, int type){
	// For example, id 300 is written as a short and returns code 1, which callers place in the low
	// header bits. readValue reads it back with the same code.
	if (type <= 255) { 
	  pkt.writeByte(type);
      return 0;
    } else if (type <= 65535) { 
      pkt.writeShort(type);
      return 1;
    } else { 
      pkt.writeInt(type);
      return 2;
    } 
  }
  
  /**
   * Caps are sent first if the server skipped command 5, defaulting to version 3. Then the id and
   * name are parsed and the channel is created, and a reply echoes the request's id bytes with a
   * 4-byte result: 0 on success, the other constant on failure.
   */
  private void handleCreate(int idSize, PacketReader bb) {
    if (this.protocolState == 1) {
      this.capsState = 3;
      sendCapabilities();
      this.protocolState = 2;
      com.Log.log(">>>SERVER DID NOT ASK FOR CAPS, SET 3");
    } 
  
    // i is the offset of the header byte already read, and k the offset right after the id. For a
    // 1-byte id, k - i - 1 = 1 id byte is echoed and the reply needs k - i + 4 = 6 bytes.
    int i = bb.position() - 1;
    int channelId = readValue(bb, idSize);
    int k = bb.position();
    
    String name="";
    // The name runs to the end of the packet, and zero bytes are skipped rather than ending it.
    for (int m = 0; m < bb.limit() - k; m++) {
      int n = bb.readByte();
      if ((n & 0xFF) != 0)
        name = name + (char)n;
    } 
    
    int res = createChannel(channelId, name);
  
    PacketWriter pkt = new PacketWriter(k - i + 4);
    pkt.writeByte(0x10 | idSize); 

    // echo the channel id of the request back in the response
    bb.seek(1 + i);
    
    int numBytes=(k - i - 1);
    
    bb.copyTo(pkt,bb.position(),pkt.position(),numBytes);
    pkt.skip(numBytes);
    bb.skip(numBytes);

    if (res == 0) {
      pkt.writeInt(0);
    } else {
      pkt.writeInt(-1073741823);
    }
    
    pkt.finish();
    
    try {
      sendPacket(pkt);
    } catch (Exception e) {
      com.Log.log(e);
    } 
  }
  
  private void sendCapabilities() {
    PacketWriter pkt = new PacketWriter(4);
    // The first short is fixed and the second is the version taken from the server's request, or 3
    // when the server never asked.
    pkt.writeShort(80);
    pkt.writeShort(this.capsState);
    pkt.finish();
    try {
      sendPacket(pkt);
    } catch (Exception e) {
      com.Log.log(e);
    } 
  }
  
  public final void registerChannel(DynamicChannel paramDynamicChannel) {
    try {
      // An existing entry wins, so registering a second instance under the same name is ignored.
      if (this.channelRegistry.get(paramDynamicChannel.name) == null)
        this.channelRegistry.put(paramDynamicChannel.name, paramDynamicChannel); 
    } catch (Exception exception) {}
  }
  
  private void closeChannel(int i) {

    DynamicChannel dynamicChannel;
    if ((dynamicChannel = getChannel(i)) == null)
      return; 
    dynamicChannel.detach();
    // The slot index uses the same id - channelStart mapping as getChannel, so the freed slot is
    // the one detached.
    this.channelSlots[i - this.channelStart] = null;
  }
  
  private DynamicChannel getChannel(int paramInt) {
    int i;
    DynamicChannel[] slots = this.channelSlots;
    if (slots == null)
      return null;
    i = paramInt - this.channelStart;
    // Ids below channelStart or 32 or more above it have no slot and resolve to null.
    return (i < 0 || i >= slots.length) ? null : slots[i];
  }
  
  /**
   * Returns 0 when the channel was attached and 1 on any failure, which handleCreate turns into
   * the reply status. The first id seen becomes channelStart. A lower id shifts the slots up so it
   * lands in slot 0.
   */
  private int createChannel(int index, String name) {
    DynamicChannel[] arrayOfDynamicChannel;
    if ((arrayOfDynamicChannel = this.channelSlots) == null)
      return 1; 
    try {
      synchronized (arrayOfDynamicChannel) {
        if (this.channelStart == -1) {
          this.channelStart = index;
        } else if (index - this.channelStart < 0) {
          // shift the slots up so that the lower id fits into slot 0
          int i = (arrayOfDynamicChannel.length - 1);
          // Example: with channelStart 10 and new id 7 the shift is 3, so slot 28 moves to 31 and
          // so on down to slot 0 moving to 3. Slots 0 to 2 are then nulled, and old id 10 stays
          // reachable at 10 - 7 = 3. Channels shifted past slot 31 are dropped.
          int j = (i - -(index - this.channelStart));
          for (; j >= 0; i--, j--)
            arrayOfDynamicChannel[i] = arrayOfDynamicChannel[j]; 
          for (; i >= 0; i--)
            arrayOfDynamicChannel[i] = null;
          
          com.Log.log("Dynamic channel start changed: new=" + index + " old=" + this.channelStart);
          this.channelStart = index;
        } 
      } 
      Object object;
      // Only names registered beforehand can be created. Unknown names fail with 1.
      if ((object = this.channelRegistry.get(name)) == null)
        return 1; 
      if (index - this.channelStart >= arrayOfDynamicChannel.length) {
        com.Log.log("Dynamic channel exhausts maximal array length!");
        return 1;
      } 
      if (arrayOfDynamicChannel[index - this.channelStart] != null) {
        com.Log.log("Previous dynamic channel still attached!");
        return 1;
      } 
      arrayOfDynamicChannel[index - this.channelStart] = (DynamicChannel)object;
      ((DynamicChannel)object).attach(this, index);
      try {
        this.channelRegistry.remove(name);
      } catch (Exception exception2) {}
      // keep a fresh instance registered for the next request of this name
      try {
        // The template is replaced by a new instance built with its no-argument constructor. A
        // later create for the same name then gets a separate object instead of the attached one.
        this.channelRegistry.put(name, ((DynamicChannel)object).getClass().newInstance());
      } catch (Exception exception2) {}
      com.Log.log("Registered dynamic channel: " + index + " = " + name);
      return 0;
    } catch (Exception exception1) {
      com.Log.log("Drdynchannel error dvcman_create_channel!");
      com.Log.log(exception1);
      return 1;
    } 
  }
  /**
   * Each packet is at most 1600 bytes: a header byte, the channel id, and in the first fragment
   * the total length. Zero length or a null reader sends a close and detaches the channel. A
   * payload that fits after the header goes out as one command-3 packet.
   */
  public final void sendFragmented(DynamicChannel channel, PacketReader bb, int length) {
    int i;
    if ((i = channel.channelId) == -1)
      return; 
    
    int n,o,p;
    
    PacketWriter pw = new PacketWriter(1600);
    pw.seek(1);
    o = writeValue(pw, i);
    n = pw.position();
    if (length <= 0 || bb == null) {
      // no payload: close the channel
      pw.seek(0);
      pw.writeByte(64 | o);
      pw.seek(n);
      pw.finish();
      try {
        sendPacket(pw);
      } catch (Exception exception) {
        com.Log.log(exception);
      } 
      closeChannel(i);
      return;
    } 
    if (length <= 1600 - n) {
      // payload fits into a single packet
      pw.seek(0);
      pw.writeByte(0x30 | o);
      pw.seek(n);
      bb.copyTo(pw, bb.position(), pw.position(), length);
      pw.skip(length);
      pw.finish();
      try {
        sendPacket(pw);
      } catch (Exception exception) {
        com.Log.log(exception);
      } 
      return;
    } 
    // first fragment carries the total length, the rest follow as data packets
    int lengthSize = writeValue(pw, length);
    n=pw.position();
    pw.seek(0);
    pw.writeByte(0x20 | o | (lengthSize << 2));
    pw.seek(n);
    p = 1600 - n;
    bb.copyTo(pw, bb.position(), pw.position(), p);
    pw.skip(p);
    pw.finish();
    // The reader must advance after each copy, since copyTo takes the start offset from
    // bb.position().
    bb.skip(p);
    int j = length - p;
	try {
		sendPacket(pw);
	} catch (Exception exception) {
		com.Log.log(exception);
	}
	for (; j > 0; j -= p) {
		(pw = new PacketWriter(1600)).seek(1);
		o = writeValue(pw, i);
		n = pw.position();
		pw.seek(0);
		pw.writeByte(0x30 | o);
		pw.seek(n);
		p = j;
		if (j > 1600 - n)
			p = 1600 - n;
		bb.copyTo(pw, bb.position(), pw.position(), p);
		pw.skip(p);
		pw.finish();
		bb.skip(p);
		try {
			sendPacket(pw);
		} catch (Exception exception) {
			com.Log.log(exception);
		}
	}
  }
  
	private void dispatchData(int channelId, PacketReader packet) {
		
		// length() is used when positive, otherwise limit() marks the end of the data.
		int end=(packet.length() > 0 ? packet.length() : packet.limit());
		int length = end - packet.position();
		
		DynamicChannel channel;
		if ((channel = getChannel(channelId)) == null)
			return;
		PacketWriter buffer = channel.getBuffer();
		// With no pending reassembly the packet is passed on as is, so onReceive sees it
		// positioned just after the channel id.
		if (buffer == null) {
			channel.onReceive(packet);
			return;
		}
		// Data beyond the announced total discards the whole reassembly instead of truncating it.
		if (buffer.position() + length > buffer.limit()) {
			channel.setBuffer(null, 0);
			com.Log.log("Channel drdync process first: " + channel.name + " exhaust available size of packet! " + buffer.limit() + ":"
					+ (buffer.position() + length));
			return;
		}
		packet.copyTo(buffer, packet.position(), buffer.position(), length);
		buffer.skip(length);
		// deliver once all announced fragments have arrived
		if (buffer.position() >= channel.threshold) {
			buffer.finish();
			buffer.seek(0);
			channel.setBuffer(null, 0);
			channel.onReceive(buffer);
		}
	}
}
