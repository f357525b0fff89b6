package app.channel;

import com.Log;

import app.mcs.ClientSession;
import app.mcs.PacketReader;
import app.mcs.PacketWriter;
import app.mcs.Transport;

public abstract class VirtualChannel {
   public int channelId = -1;
   protected byte[] buffer = new byte[1600];
   protected ChannelHandler handler = null;
   private int flags = 0;
   public ClientSession owner;

   public VirtualChannel() {}

   public VirtualChannel(ClientSession owner) {
      this.owner = owner;
   }

   public abstract String getName();

   public final void sendText(String text, String encoding) {
      PacketWriter packet;
      if(encoding != null) {
         int length;
         packet = new PacketWriter(length = text.length() << 1);
         packet.writeText(text, encoding, length);
         packet.flip();
      } else {
         int length = text.length() + 4;
         packet = new PacketWriter(length);
         packet.writeString(text, text.length());
         packet.writeInt(0);
         packet.flip();
      }

      try {
         this.sendPacket(packet);
      } catch (Exception e) {
         Log.log(e);
      }

      packet.release();
   }

   public abstract int getType();

   public void start() {
      if(this instanceof ChannelHandler2) {
         ((ChannelHandler2)this).start2();
      }
   }

   public abstract void stop();

   public abstract void handle(PacketReader packet);

   public final int getFlags() {
      return this.flags;
   }

   public final void setFlags(int flags) {
      this.flags = flags;
   }

   public final void sendPacket(PacketWriter packet) {
      ClientSession session;
      if((session = this.owner) == null) {
         return;
      }

      Transport transport;
      if((transport = session.transport) == null) {
         return;
      }

      int total = packet.size();
      int offset = 0;
      VirtualChannel channel = this;
      int sendFlags = this.flags;
      int compressFlag = this.getType() & 2097152;

      // Split the packet into chunks no larger than the negotiated size
      while(offset < total) {
         int chunkSize = Math.min(session.maxChunkSize, total - offset);
         PacketWriter chunk = transport.allocate(channel.channelId, chunkSize + 8);
         chunk.writeValue(total);
         int chunkFlags = offset == 0 ? 1 : 0;
         if(offset + chunkSize >= total) {
            chunkFlags |= 2;
         }

         if(compressFlag != 0) {
            chunkFlags |= 16;
         }

         chunk.writeValue(chunkFlags);
         chunk.copyFrom(packet, offset, chunk.position(), chunkSize);
         chunk.skip(chunkSize);
         chunk.flip();
         offset += chunkSize;

         try {
            transport.send(chunk, channel.channelId, sendFlags, false);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }
   }
}
