package app.channel;

import com.Log;

import app.mcs.ChannelBase;
import app.mcs.ClientSession;
import app.mcs.PacketWriter;
import app.mcs.SessionException;
import app.mcs.McsFailureException;
import app.mcs.errors.ProtocolException;
import app.mcs.errors.ChannelException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public final class OrderDecoder extends ChannelBase {
   private int fragmentState = -1;
   private byte[] fragmentBuffer = new byte[16256];
   private int fragmentLength = 0;
   private int decodedLength = 0;
   private byte[] streamBuffer = new byte[20000];
   private Object[] args = new Object[]{null, null, new int[3]};
   private Object[] chunks = new Object[2000];
   private String[] chunkNames = new String[2000];
   private String[] chunkScripts = new String[2000];
   private byte[][] byteChunks = new byte[2000][];
   private String[] byteChunkNames = new String[2000];
   private int pendingCount = 0;

   public OrderDecoder(DomainSet domains, ClientSession session) {
      super(domains, session);
   }

   public final void setBufferSize(int size) {
      this.fragmentBuffer = new byte[size];
   }

   public final void release() {
      this.streamBuffer = null;
      this.args = null;
      this.chunks = null;
      this.chunkNames = null;
      this.chunkScripts = null;
   }

   public final void decodeOrders(PacketWriter packet, boolean compressed) throws SessionException, McsFailureException, ProtocolException {
      int chunkCount = 0;
      int totalSize = 0;
      boolean scriptMode = this.session.reconnectConfig.enabled;
      if(compressed) {
         packet.skip(8);
         int length;
         if((length = packet.size() - packet.position()) > this.streamBuffer.length) {
            this.streamBuffer = new byte[length];
         }

         packet.copyTo(this.streamBuffer, 0, packet.position(), length);
         byte[] decompressed = this.decompressor.decompress(this.streamBuffer, length);
         packet.copyFrom(decompressed, 0, packet.position(), decompressed.length);
      }

      while(packet.position() < packet.limit()) {
         this.args[0] = null;
         byte header;
         byte updateCode = (byte)((header = (byte)packet.readByte()) & 15);
         byte fragmentation = (byte)(header >> 4 & 3);
         byte flagBits = (byte)(header >> 6 & 3);
         int compressionFlags;
         if((flagBits & 2) != 0) {
            compressionFlags = packet.readByte();
         } else {
            compressionFlags = 0;
         }

         int size = packet.readLength();
         int dataSize = size;
         int end = packet.position() + size;
         PacketWriter data = packet;
         boolean bulk = false;
         if((compressionFlags & 32) != 0) {
            try {
               data = this.session.bulkDecoder.decodeBulk(packet, size, compressionFlags, this.args);
               bulk = true;
               dataSize = ((int[])this.args[2])[1];
            } catch (Exception e) {
               try {
                  packet.seek(end, this.session);
               } catch (Exception ignored) {
                  ;
               }

               Log.log(e);
               continue;
            }
         }

         PacketWriter current = data;
         int fragmentSize = dataSize;
         PacketWriter fragment = data;
         OrderDecoder decoder = this;
         PacketWriter update;
         // Reassemble fragmented updates; update stays null until a complete one is available
         if(fragmentation == 0) {
            if(decoder.fragmentState != -1) {
               Log.log("Fragmentation error 1!");
               decoder.decodedLength = 0;
               decoder.fragmentLength = 0;
               decoder.pendingCount = 0;
               decoder.fragmentState = -1;
            }

            update = fragment;
         } else if(fragmentation == 2) {
            if(decoder.fragmentState != -1) {
               Log.log("Fragmentation error 2!");
            }

            if(fragmentSize < 0 || fragmentSize > decoder.fragmentBuffer.length) {
               Log.log("Fragmentation error: fragment size " + fragmentSize);
               decoder.fragmentLength = 0;
               decoder.pendingCount = 0;
               decoder.fragmentState = -1;
            } else {
               decoder.fragmentState = 2;
               fragment.copyTo(decoder.fragmentBuffer, 0, fragment.position(), fragmentSize);
               decoder.fragmentLength = fragmentSize;
               decoder.pendingCount = 0;
            }
            update = null;
         } else if(fragmentation == 3) {
            if((decoder.fragmentState == 2 || decoder.fragmentState == 3) && (fragmentSize < 0 || fragmentSize > decoder.fragmentBuffer.length - decoder.fragmentLength)) {
               Log.log("Fragmentation error: fragment size " + fragmentSize);
               decoder.fragmentLength = 0;
               decoder.pendingCount = 0;
               decoder.fragmentState = -1;
               update = null;
            } else if(decoder.fragmentState == 2 || decoder.fragmentState == 3) {
               decoder.fragmentState = 3;
               fragment.copyTo(decoder.fragmentBuffer, decoder.fragmentLength, fragment.position(), fragmentSize);
               decoder.fragmentLength += fragmentSize;
               update = null;
            } else {
               Log.log("Fragmentation error 3!");
               update = null;
            }
         } else if(fragmentation != 1) {
            Log.log("UNKNOWN FRAGMENT: " + fragmentation);
            update = null;
         } else if(decoder.fragmentState != 2 && decoder.fragmentState != 3) {
            Log.log("Fragmentation error 4!");
            update = null;
         } else if(fragmentSize < 0 || fragmentSize > decoder.fragmentBuffer.length - decoder.fragmentLength) {
            Log.log("Fragmentation error: fragment size " + fragmentSize);
            decoder.fragmentLength = 0;
            decoder.pendingCount = 0;
            decoder.fragmentState = -1;
            update = null;
         } else {
            fragment.copyTo(decoder.fragmentBuffer, decoder.fragmentLength, fragment.position(), fragmentSize);
            int total = fragmentSize + decoder.fragmentLength;
            fragment = new PacketWriter(decoder.fragmentBuffer, 0, total);
            decoder.decodedLength = total;
            decoder.fragmentLength = 0;
            decoder.fragmentState = -1;
            update = fragment;
         }

         switch(updateCode) {
         case 0:
            if(size <= 0) {
               try {
                  packet.seek(end, this.session);
                  continue;
               } catch (Exception e) {
                  continue;
               }
            }

            if(scriptMode && this.session.scriptEnabled != null) {
               if(!this.session.batchEnabled) {
                  if(update != null) {
                     current = update;
                     if(data != current) {
                        bulk = false;
                        size = this.decodedLength;
                     }

                     int queued;
                     if((queued = ClientSession.queueOrder(bulk, size - 2, update, update.readLength(), this.args, this.chunks, this.chunkNames, this.chunkScripts, chunkCount)) > 0) {
                        totalSize += queued;
                        ++chunkCount;
                     }
                  }
                  break;
               }

               if(update != null) {
                  current = update;
                  if(data == current) {
                     chunkCount += ClientSession.queueBatch(bulk, size, data, this.args, this.chunks, this.chunkScripts, chunkCount);
                     break;
                  }

                  this.pendingCount += ClientSession.cacheOrder(bulk, size, data, this.args, this.byteChunks, this.byteChunkNames, this.pendingCount);
                  if(this.pendingCount > 0) {
                     // Combine the cached fragment pieces into a single script call
                     int pending = this.pendingCount;
                     this.pendingCount = 0;
                     byte[][] collected = new byte[pending][];
                     String list = "[";
                     int index = 0;

                     for(int last = pending - 1; index < last; ++index) {
                        collected[index] = this.byteChunks[index];
                        this.byteChunks[index] = null;
                        list = list + this.byteChunkNames[index] + ",";
                     }

                     collected[index] = this.byteChunks[index];
                     this.byteChunks[index] = null;
                     String names = list + this.byteChunkNames[index] + "]";
                     this.chunks[chunkCount] = collected;
                     this.chunkScripts[chunkCount] = "W.N_RNCOF(" + names + ");";
                     ++chunkCount;
                  }
                  break;
               }

               this.pendingCount += ClientSession.cacheOrder(bulk, size, data, this.args, this.byteChunks, this.byteChunkNames, this.pendingCount);
               break;
            }

            if(update != null) {
               current = update;
               int length = update.readLength();
               this.dataHandler.process(update, length);
            }
            break;
         case 1:
            if(size <= 0) {
               try {
                  packet.seek(end, this.session);
                  continue;
               } catch (Exception e) {
                  continue;
               }
            }

            if(scriptMode && this.session.scriptEnabled != null) {
               if(!this.session.batchEnabled) {
                  if(update != null) {
                     current = update;
                     if(data != current) {
                        bulk = false;
                        size = this.decodedLength;
                     }

                     update.skip(2);
                     int queued;
                     if((queued = ClientSession.queueOrder(bulk, size - 2, update, this.args, this.chunks, this.chunkNames, this.chunkScripts, chunkCount)) > 0) {
                        totalSize += queued;
                        ++chunkCount;
                     }
                  }
                  break;
               }

               if(update != null) {
                  current = update;
                  if(data == current) {
                     chunkCount += ClientSession.queueBatchFlagged(bulk, size, data, this.args, this.chunks, this.chunkScripts, chunkCount);
                     break;
                  }

                  this.pendingCount += ClientSession.cacheFlagged(bulk, size, data, this.args, this.byteChunks, this.byteChunkNames, this.pendingCount);
                  if(this.pendingCount > 0) {
                     int pending = this.pendingCount;
                     this.pendingCount = 0;
                     byte[][] collected = new byte[pending][];
                     String list = "[";
                     int index = 0;

                     for(int last = pending - 1; index < last; ++index) {
                        collected[index] = this.byteChunks[index];
                        this.byteChunks[index] = null;
                        list = list + this.byteChunkNames[index] + ",";
                     }

                     collected[index] = this.byteChunks[index];
                     this.byteChunks[index] = null;
                     String names = list + this.byteChunkNames[index] + "]";
                     this.chunks[chunkCount] = collected;
                     this.chunkScripts[chunkCount] = "W.N_RNCUF(" + names + ");";
                     ++chunkCount;
                  }
                  break;
               }

               this.pendingCount += ClientSession.cacheFlagged(bulk, size, data, this.args, this.byteChunks, this.byteChunkNames, this.pendingCount);
               break;
            }

            if(update != null) {
               current = update;
               update.skip(2);
               this.processCommand(update);
            }
            break;
         case 2:
            if(bulk) {
               chunkCount += this.applyCompressed(size, data, chunkCount);
            }

            if(update != null) {
               current = update;
               update.skip(2);

               try {
                  this.processDelta(update);
               } catch (Exception e) {
                  ;
               }
            }
            break;
         case 3:
            if(bulk) {
               chunkCount += this.applyCompressed(size, data, chunkCount);
            }
            break;
         case 5:
            if(bulk) {
               chunkCount += this.applyCompressed(size, data, chunkCount);
            }

            if(update != null) {
               current = update;

               try {
                  this.resetState();
               } catch (Exception e) {
                  ;
               }
            }
            break;
         case 6:
            if(bulk) {
               chunkCount += this.applyCompressed(size, data, chunkCount);
            }

            if(update != null) {
               current = update;

               try {
                  this.clearState();
               } catch (Exception e) {
                  ;
               }
            }
            break;
         case 8:
            if(bulk) {
               chunkCount += this.applyCompressed(size, data, chunkCount);
            }

            if(update != null) {
               current = update;

               try {
                  update.readLength();
                  update.readLength();
               } catch (Exception e) {
                  ;
               }
            }
            break;
         case 9:
            if(bulk) {
               chunkCount += this.applyCompressed(size, data, chunkCount);
            }

            if(update != null) {
               current = update;

               try {
                  this.processEvent(update, -1);
               } catch (Exception e) {
                  ;
               }
            }
            break;
         case 10:
            if(bulk) {
               chunkCount += this.applyCompressed(size, data, chunkCount);
            }

            if(update != null) {
               current = update;

               try {
                  this.processData(update);
               } catch (Exception e) {
                  ;
               }
            }
            break;
         case 11:
            if(bulk) {
               chunkCount += this.applyCompressed(size, data, chunkCount);
            }

            if(update != null) {
               current = update;

               try {
                  this.processFrame(update);
               } catch (Exception e) {
                  ;
               }
            }
            break;
         case 13:
            if(bulk) {
               chunkCount += this.applyCompressed(size, data, chunkCount);
            }

            if(update != null) {
               current = update;
            }
            break;
         default:
            if(bulk) {
               chunkCount += this.applyCompressed(size, data, chunkCount);
            }

            if(update != null) {
               current = update;
            }

            Log.log("Unimplemented RDP5 opcode " + updateCode);
            break;
         }

         if(bulk) {
            data.release();
         }

         if(data != current) {
            current.release();
         }

         packet.seek(end, this.session);
      }

      if(chunkCount > 0) {
         this.sendChunks(chunkCount, totalSize);
      }

      packet.release();
   }

   private int applyCompressed(int size, PacketWriter data, int index) {
      if(this.session.batchEnabled && this.session.reconnectConfig.enabled && this.session.scriptEnabled != null) {
         return ClientSession.queueOrder(this.args, this.chunks, this.chunkScripts, index);
      }
      return 0;
   }

   private void sendChunks(int count, int totalSize) {
      if(this.session.batchEnabled) {
         if(!this.session.singleBuffer) {
            for(int index = 0; index < count; ++index) {
               ChannelBuffer buffer;
               if(this.chunks[index] instanceof byte[][]) {
                  buffer = this.session.scriptSender.wrapScriptChunks((byte[][])this.chunks[index], this.chunkScripts[index]);
               } else {
                  buffer = this.session.scriptSender.wrapScript((byte[])this.chunks[index], this.chunkScripts[index]);
               }

               this.chunks[index] = null;
               this.session.scriptSender.sendBuffer(buffer, 1);
            }
            return;
         }

         ChannelBuffer buffer = this.chunks[0] instanceof byte[][] ? this.session.scriptSender.wrapScriptChunks((byte[][])this.chunks[0], this.chunkScripts[0])
               : this.session.scriptSender.wrapScript((byte[])this.chunks[0], this.chunkScripts[0]);

         for(int index = 1; index < count; ++index) {
            buffer = this.chunks[index] instanceof byte[][]
                  ? ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{buffer, this.session.scriptSender.wrapScriptChunks((byte[][])this.chunks[index], this.chunkScripts[index])})
                  : ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{buffer, this.session.scriptSender.wrapScript((byte[])this.chunks[index], this.chunkScripts[index])});
            this.chunks[index] = null;
         }

         this.session.scriptSender.sendBuffer(buffer, count);
         return;
      }

      if(count == 1) {
         byte[] bytes = (byte[])this.chunks[0];
         if(this.session.compressOutput != 0) {
            bytes = ClientSession.decodeData(bytes, this.session);
         }

         this.session.scriptSender.sendScript(bytes, this.chunkScripts[0], 1);
         return;
      }

      if(!this.session.singleBuffer) {
         if(this.session.compressOutput != 0) {
            for(int index = 0; index < count; ++index) {
               ChannelBuffer buffer = this.session.scriptSender.wrapScript(ClientSession.decodeData((byte[])this.chunks[index], this.session), this.chunkScripts[index]);
               this.chunks[index] = null;
               this.session.scriptSender.sendBuffer(buffer, 1);
            }
            return;
         }

         for(int index = 0; index < count; ++index) {
            ChannelBuffer buffer = this.session.scriptSender.wrapScript((byte[])this.chunks[index], this.chunkScripts[index]);
            this.chunks[index] = null;
            this.session.scriptSender.sendBuffer(buffer, 1);
         }
         return;
      }

      if(this.session.compressOutput != 0) {
         // Join all chunks into one block and their names into one script body
         String script = this.chunkNames[0];
         byte[] combined = new byte[totalSize];
         byte[] first = (byte[])this.chunks[0];
         System.arraycopy(first, 0, combined, 0, first.length);
         int offset = 0 + first.length;

         for(int index = 1; index < count; ++index) {
            script = script + this.chunkNames[index];
            byte[] part = (byte[])this.chunks[index];
            System.arraycopy(part, 0, combined, offset, part.length);
            offset += part.length;
            this.chunks[index] = null;
         }

         try {
            combined = ClientSession.decodeData(combined, this.session);
         } catch (Exception e) {
            ;
         }

         this.session.scriptSender.sendScript(combined, "W.N_RdpZL(" + count + ", function F(J) { " + script + " });", count);
         return;
      }

      ChannelBuffer buffer = this.session.scriptSender.wrapScript((byte[])this.chunks[0], this.chunkScripts[0]);

      for(int index = 1; index < count; ++index) {
         buffer = ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{buffer, this.session.scriptSender.wrapScript((byte[])this.chunks[index], this.chunkScripts[index])});
         this.chunks[index] = null;
      }

      this.session.scriptSender.sendBuffer(buffer, count);
   }

   public final Object[] getArgs() {
      return this.args;
   }

   public final Object[] getChunks() {
      return this.chunks;
   }

   public final String[] getChunkScripts() {
      return this.chunkScripts;
   }

   public final PacketWriter readFragment(PacketWriter packet, int size, int flags, int type) throws ChannelException {
      PacketWriter result = this.session.bulkDecoder.decodeBulk(packet, size, flags, this.args);
      if(this.session.reconnectConfig.enabled && this.session.scriptEnabled != null && this.session.batchEnabled && this.chunks[0] != null) {
         switch(type) {
         case 2:
            break;
         default:
            ClientSession.queueOrder(this.args, this.chunks, this.chunkScripts, 0);
            this.sendFirstChunk();
            break;
         }
      }

      return result;
   }

   public final void flushChunks(PacketWriter packet) {
      if(this.session.reconnectConfig.enabled && this.session.scriptEnabled != null && this.session.batchEnabled && this.chunks[0] != null) {
         ClientSession.queueOrder(this.args, this.chunks, this.chunkScripts, 0);
         this.sendFirstChunk();
      }
   }

   public final void sendFirstChunk() {
      byte[] bytes = (byte[])this.chunks[0];
      ChannelBuffer buffer = this.session.scriptSender.wrapScript(bytes, this.chunkScripts[0]);
      this.session.scriptSender.sendBuffer(buffer, 1);
   }

   @Override
   protected final void readHeader(PacketWriter packet, int length) {
      int flags = packet.readValue();
      if(length > 8) {
         this.session.maxChunkSize = packet.readValue();
      }

      this.session.headerFlag = ((flags & 2) != 0);
   }
}
