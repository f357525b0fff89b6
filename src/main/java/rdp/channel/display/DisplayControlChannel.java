/*
 * Implements the display-control dynamic channel. onReceive reads an 8-byte header and handles
 * only the capabilities message, storing the server's monitor limits. When the session has a
 * script engine and is ready, it marks the session as having dynamic resizing and notifies the
 * script side. sendMonitorLayout serializes clamped monitor layouts back through the base send.
 * onOpen and onClose update the session's state under its lock.
 */
package rdp.channel.display;

import app.mcs.ClientSession;
import app.mcs.PacketReader;
import app.mcs.PacketWriter;
import rdp.channel.DynamicChannel;

public final class DisplayControlChannel extends DynamicChannel{
  private int maxMonitors = 16;
  private int maxAreaFactorA = 8192;
  private int maxAreaFactorB = 8192;
  /**
   * Holds a single default layout entry, built once at class load.
   */
  public static MonitorLayout[] channelTemplates;
  
  static {
    channelTemplates = new MonitorLayout[1];
    channelTemplates[0] = new MonitorLayout(1, 0, 0, 800, 600, 0, 0, 0, 0, 0);
  }

  public DisplayControlChannel() {
    this.name = "Microsoft::Windows::RDS::DisplayControl";
  }
  
  @Override
  public final void onReceive(PacketReader bb) {
    try {
      // At least the 8-byte header of two 32-bit values must remain. Shorter messages are logged
      // and dropped.
      int i = (bb.length() > 0 ? bb.length() : bb.limit()) - bb.position();
      
      if (i < 8) {
        com.Log.log("Display Channel: not enought remaining data 8");
        return;
      } 
      // header: pdu type, then pdu length
      int j = bb.readInt();
      bb.readInt();
      switch (j) {
        case 5:
          handleCapabilities(bb);
          return;
        
        default:
   	    com.Log.log("Type not recognized! " + j);
    	  break;
          
      } 
      return;
    } catch (Exception exception) {
      com.Log.log("Error in display channel: " + exception.getMessage());

      return;
    } 
  }
  
  private void handleCapabilities(PacketReader bb) {
    int i;
    // The three 32-bit capability values need 12 bytes. They are stored even if the session checks
    // below end the method early.
    if ((i = (bb.length() > 0 ? bb.length() : bb.limit()) - bb.position()) < 12) {
      com.Log.log("Display Channel: not enought remaining data 12");
      return;
    } 
    this.maxMonitors = bb.readInt();
    this.maxAreaFactorA = bb.readInt();
    this.maxAreaFactorB = bb.readInt();
    ClientSession sess;
    // Resizing is enabled only with a positive monitor limit, an attached manager with an owner
    // session, a script engine and the session's dynDimReady flag set.
    if (this.maxMonitors <= 0 || this.manager == null || (sess = this.manager.owner) == null)
      return; 
    if (sess.scriptEngine == null)
      return; 
    if (!sess.dynDimReady)
      return; 
    
    // The fields are set both before the script call and again under dynDimLock.
    sess.dynDimChannel = this;
    sess.dynDimActive = true;
    sess.scriptEngine.send("W.dynDim(true, true);", false);
    synchronized (sess.dynDimLock) {
      sess.dynDimChannel = this;
      sess.dynDimActive = true;
    } 
  }
  
  /**
   * The count is capped at the server's monitor limit. The layouts are modified in place, so
   * callers see the clamped sizes afterwards. Example: 2 monitors give 16 + 2 * 40 = 96 bytes,
   * which fits a single packet.
   */
  public final void sendMonitorLayout(int paramInt, MonitorLayout[] paramArrayOfMonitorLayout) {
    if (!this.opened)
      return; 
    if (paramInt > this.maxMonitors)
      paramInt = this.maxMonitors; 
    // 16 byte header followed by one 40 byte entry per monitor
    int size = 16 + paramInt * 40;
    PacketWriter pkt = new PacketWriter(size);
    // Header fields are message type 2, total size, per-entry size 40 and monitor count.
    pkt.writeInt(2);
    pkt.writeInt(size);
    pkt.writeInt(40);
    pkt.writeInt(paramInt);
    
    for (int j = 0; j < paramInt; j++) {
      // Width is made even, then kept between 200 and 8192. For example 1025 becomes 1024, and 151
      // becomes 150 and then 200. Height is clamped to the same range without the even rule.
      paramArrayOfMonitorLayout[j].width = paramArrayOfMonitorLayout[j].width -= paramArrayOfMonitorLayout[j].width % 2;
      if ((paramArrayOfMonitorLayout[j]).width < 200)
        (paramArrayOfMonitorLayout[j]).width = 200; 
      if ((paramArrayOfMonitorLayout[j]).width > 8192)
        (paramArrayOfMonitorLayout[j]).width = 8192; 
      if ((paramArrayOfMonitorLayout[j]).width % 2 != 0)
        (paramArrayOfMonitorLayout[j]).width--; 
      if ((paramArrayOfMonitorLayout[j]).height < 200)
        (paramArrayOfMonitorLayout[j]).height = 200; 
      if ((paramArrayOfMonitorLayout[j]).height > 8192)
        (paramArrayOfMonitorLayout[j]).height = 8192; 
       pkt.writeInt((paramArrayOfMonitorLayout[j]).flags);
       pkt.writeInt((paramArrayOfMonitorLayout[j]).left);
       pkt.writeInt((paramArrayOfMonitorLayout[j]).top);
       pkt.writeInt((paramArrayOfMonitorLayout[j]).width);
       pkt.writeInt((paramArrayOfMonitorLayout[j]).height);
       pkt.writeInt((paramArrayOfMonitorLayout[j]).physicalWidth);
       pkt.writeInt((paramArrayOfMonitorLayout[j]).physicalHeight);
       pkt.writeInt((paramArrayOfMonitorLayout[j]).orientation);
       pkt.writeInt((paramArrayOfMonitorLayout[j]).desktopScaleFactor);
       pkt.writeInt((paramArrayOfMonitorLayout[j]).deviceScaleFactor);
    } 
    pkt.finish();
    // The base send rewinds the packet and drops it if the channel has been detached.
    send(size, pkt);
  }
  
  @Override
  public final void onOpen() {
    if (this.manager == null)
      return;
    if (this.manager.owner == null)
      return; 
    try {
      synchronized (this.manager.owner.dynDimLock) {
    	// dynDimState becomes 1 when the channel attaches and returns to 0 in onClose, both under
    	// the session's dynDimLock.
    	this.manager.owner.dynDimState = 1;
      } 
    } catch (Exception exception) {}
  }

  @Override
  public final void onClose() {
    if (this.manager == null)
      return;
    if (this.manager.owner == null)
      return; 
    try {
      synchronized (this.manager.owner.dynDimLock) {
        // Resizing is turned off under the lock before the script side is told the channel closed.
        this.manager.owner.dynDimState = 0;
        this.manager.owner.dynDimActive = false;
      } 
      if (this.manager.owner.scriptEngine != null)
        this.manager.owner.scriptEngine.send("W.dynDimOnclose();", false);
      return;
    } catch (Exception exception) {
      return;
    } 
  }
}
