/*
 * Abstract base for one dynamic channel that a DynamicChannelManager slots in by id. attach and
 * detach bracket each lifetime and call the onOpen and onClose hooks. The manager stores a partial
 * reassembly buffer in buffer and threshold between fragments, and send passes outgoing data back
 * to the manager.
 */
package rdp.channel;

import app.mcs.PacketReader;
import app.mcs.PacketWriter;

public abstract class DynamicChannel
{
  private PacketWriter buffer = null;
  public boolean opened = false;
  public DynamicChannelManager manager = null;
  public String name = null;
  public int channelId = -1;
  public int threshold = 0;
  
  public final void attach(DynamicChannelManager paramVirtualChannel, int paramInt) {
    this.manager = paramVirtualChannel;
    this.channelId = paramInt;
    this.buffer = null;
    this.opened = true;
    onOpen();
  }
  public abstract void onOpen();
  public final PacketWriter getBuffer() {
    return this.buffer;
  }
  
  /**
   * threshold is the total announced byte count. Once the buffer position reaches it, the manager
   * delivers the assembled buffer through onReceive.
   */
  public final void setBuffer(PacketWriter value, int threshold) {
    this.buffer = value;
    this.threshold = threshold;
  }
  
  public abstract void onReceive(PacketReader paramPacketReader);
  
  public abstract void onClose();
  
  /**
   * onClose runs before manager is cleared, so subclasses can still reach the manager and its
   * owner session while closing.
   */
  public final void detach() {
    onClose();
    this.manager = null;
    this.buffer = null;
    this.channelId = -1;
    this.opened = false;
    com.Log.log("Dynamic channel closed: " + this.name);
  }
  
  /**
   * A detached channel has a null manager, so sending is silently dropped. The reader is rewound
   * so fragmentation starts from byte 0.
   */
  public final void send(int paramInt, PacketReader paramPacketReader) {
    if (this.manager != null) {
      paramPacketReader.seek(0);
      this.manager.sendFragmented(this, paramPacketReader, paramInt);
    } 
  }
  
  public DynamicChannel() {}
}
