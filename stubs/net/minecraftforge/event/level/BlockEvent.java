// Stand-in for Forge's BlockEvent and its break kind.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public BlockState getState() { return state; }

    /** An entity placed a block (the snapshot holds what it replaced). */
    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {
        private final net.minecraftforge.common.util.BlockSnapshot snapshot;
        private final net.minecraft.world.entity.Entity entity;

        /**
         * Unlike Forge, takes no placed-against block state, so there is no getPlacedAgainst.
         */
        public EntityPlaceEvent(net.minecraftforge.common.util.BlockSnapshot snapshot, net.minecraft.world.entity.Entity entity) {
            super(snapshot.getLevel(), snapshot.getPos(), snapshot.getLevel().m_8055_(snapshot.getPos()));
            this.snapshot = snapshot;
            this.entity = entity;
        }

        public net.minecraft.world.entity.Entity getEntity() { return entity; }

        public net.minecraftforge.common.util.BlockSnapshot getBlockSnapshot() { return snapshot; }

        public BlockState getPlacedBlock() { return getState(); }
    }

    /** An entity placed several blocks at once (a bed, a door). */
    @Cancelable
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final java.util.List<net.minecraftforge.common.util.BlockSnapshot> snapshots;

        public EntityMultiPlaceEvent(java.util.List<net.minecraftforge.common.util.BlockSnapshot> snapshots, net.minecraft.world.entity.Entity entity) {
            super(snapshots.get(0), entity);
            this.snapshots = snapshots;
        }

        public java.util.List<net.minecraftforge.common.util.BlockSnapshot> getReplacedBlockSnapshots() { return snapshots; }
    }

    /** A player is about to break a block. */
    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final Player player;

        /**
         * Unlike Forge, has no experience-to-drop value and no getter or setter for it.
         */
        public BreakEvent(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() { return player; }
    }
}
