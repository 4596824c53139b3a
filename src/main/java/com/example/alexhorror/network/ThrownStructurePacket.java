/*
 * Describes one step of a thrown-structure scene, tied together by sceneId. START carries the
 * origin, the lift timing and height, and the list of blocks. THROW names a target entity and a
 * throw duration, and END carries only the id. The factory methods build each kind, and encode
 * writes the action byte and the scene id before the fields that kind needs. decode reads them
 * back in the same order and rebuilds the packet through the same factories. On the client, each
 * packet goes to ThrownStructureClient.handle on the main thread.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.ThrownStructureClient;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class ThrownStructurePacket {
  public static final byte START = 0;
  public static final byte THROW = 1;
  public static final byte END = 2;

  /**
   * The action decides which of the following fields are written to the wire; the others keep the
   * values given by the factory.
   */
  final byte action;
  final int sceneId;
  final BlockPos origin;
  final int[] stateIds;   // block state ids
  /**
   * Block i uses offsets[3i], offsets[3i+1] and offsets[3i+2]. For example, the second block (i=1)
   * uses indices 3, 4 and 5.
   */
  final short[] offsets;  // x,y,z offsets, 3 per block
  final int liftTicks;
  final float liftHeight;
  final int targetEntityId;
  final int throwTicks;

  private ThrownStructurePacket(byte action, int sceneId, BlockPos origin, int[] stateIds, short[] offsets,
                                int liftTicks, float liftHeight, int targetEntityId, int throwTicks) {
    this.action = action;
    this.sceneId = sceneId;
    this.origin = origin;
    this.stateIds = stateIds;
    this.offsets = offsets;
    this.liftTicks = liftTicks;
    this.liftHeight = liftHeight;
    this.targetEntityId = targetEntityId;
    this.throwTicks = throwTicks;
  }

  /**
   * offsets must hold at least three entries per state id, or encode fails indexing past the end
   * of the array.
   */
  public static ThrownStructurePacket start(int sceneId, BlockPos origin, int[] stateIds, short[] offsets,
                                            int liftTicks, float liftHeight) {
    return new ThrownStructurePacket(START, sceneId, origin, stateIds, offsets, liftTicks, liftHeight, 0, 0);
  }

  public static ThrownStructurePacket throwAt(int sceneId, int targetEntityId, int throwTicks) {
    return new ThrownStructurePacket(THROW, sceneId, BlockPos.f_121853_, new int[0], new short[0], 0, 0f,
        targetEntityId, throwTicks);
  }

  public static ThrownStructurePacket end(int sceneId) {
    return new ThrownStructurePacket(END, sceneId, BlockPos.f_121853_, new int[0], new short[0], 0, 0f, 0, 0);
  }

  public static void encode(ThrownStructurePacket m, FriendlyByteBuf buf) {
    buf.writeByte(m.action);
    buf.m_130130_(m.sceneId);
    // For START, each block is written as its state id followed by its three offsets. This keeps
    // the two arrays interleaved on the wire.
    if (m.action == START) {
      buf.m_130064_(m.origin);
      buf.m_130130_(m.liftTicks);
      buf.writeFloat(m.liftHeight);
      buf.m_130130_(m.stateIds.length);
      for (int i = 0; i < m.stateIds.length; i++) {
        buf.m_130130_(m.stateIds[i]);
        buf.writeShort(m.offsets[i * 3]);
        buf.writeShort(m.offsets[i * 3 + 1]);
        buf.writeShort(m.offsets[i * 3 + 2]);
      }
    } else if (m.action == THROW) {
      buf.m_130130_(m.targetEntityId);
      buf.m_130130_(m.throwTicks);
    }
  }

  public static ThrownStructurePacket decode(FriendlyByteBuf buf) {
    byte action = buf.readByte();
    int sceneId = buf.m_130242_();
    if (action == START) {
      BlockPos origin = buf.m_130135_();
      int liftTicks = buf.m_130242_();
      float liftHeight = buf.readFloat();
      // The arrays are sized from this count. A count of 2, for example, gives 2 ids and 6
      // offsets.
      int count = buf.m_130242_();
      int[] ids = new int[count];
      short[] offsets = new short[count * 3];
      for (int i = 0; i < count; i++) {
        ids[i] = buf.m_130242_();
        offsets[i * 3] = buf.readShort();
        offsets[i * 3 + 1] = buf.readShort();
        offsets[i * 3 + 2] = buf.readShort();
      }
      return start(sceneId, origin, ids, offsets, liftTicks, liftHeight);
    }
    if (action == THROW) {
      // Java evaluates arguments left to right, so the target id is read before throwTicks,
      // matching the write order in encode.
      return throwAt(sceneId, buf.m_130242_(), buf.m_130242_());
    }
    // Any action byte other than START or THROW decodes as END.
    return end(sceneId);
  }

  public static void handle(ThrownStructurePacket m, Supplier<NetworkEvent.Context> ctx) {
    ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
        Dist.CLIENT, () -> () -> ThrownStructureClient.handle(m)));
    ctx.get().setPacketHandled(true);
  }

  // ---- accessors ----

  public byte action() {
    return action;
  }

  public int sceneId() {
    return sceneId;
  }

  public BlockPos origin() {
    return origin;
  }

  public int[] stateIds() {
    return stateIds;
  }

  public short[] offsets() {
    return offsets;
  }

  public int liftTicks() {
    return liftTicks;
  }

  public float liftHeight() {
    return liftHeight;
  }

  public int targetEntityId() {
    return targetEntityId;
  }

  public int throwTicks() {
    return throwTicks;
  }
}
