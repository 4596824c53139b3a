package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ServerScopedState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.Vec3;

/** Follows the signs placed for a player until the player looks at one or right-clicks it. */
final class SignObservationTracker {

    private static final double SEE_DISTANCE = 12.0D;
    /** How straight the player must look at the sign (cosine of the angle). */
    private static final double LOOK_DOT = 0.9D;
    private static final long FORGET_TICKS = 12_000L;
    private static final int CHECK_INTERVAL_TICKS = 10;
    private static final int MAX_TRACKED = 8;

    private static final class Rendered {
        final BlockPos pos;
        final String text;
        final long placedTick;
        boolean seen;

        Rendered(BlockPos pos, String text, long placedTick) {
            this.pos = pos;
            this.text = text;
            this.placedTick = placedTick;
        }
    }

    private static final Map<UUID, List<Rendered>> TRACKED = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private SignObservationTracker() {
    }

    static void registerRenderedSign(ServerLevel level, ServerPlayer player, BlockPos pos,
                                     SignController.SignEvent signEvent, SignBlockEntity sign) {
        if (player == null || pos == null || signEvent == null || level.m_7654_() == null) {
            return;
        }
        List<Rendered> signs = TRACKED.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>());
        signs.removeIf(rendered -> rendered.pos.equals(pos));
        signs.add(new Rendered(pos.m_7949_(), signEvent.text1 == null ? "" : signEvent.text1, level.m_7654_().m_129921_()));
        while (signs.size() > MAX_TRACKED) {
            signs.remove(0);
        }
        AlexMemory.noteSign(player, signEvent.text1);
    }

    static void onPlayerTick(ServerPlayer player) {
        List<Rendered> signs = TRACKED.get(player.m_20148_());
        if (signs == null || player.m_20194_() == null || player.f_19797_ % CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        long now = player.m_20194_().m_129921_();
        signs.removeIf(rendered -> now - rendered.placedTick > FORGET_TICKS);
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        for (Rendered rendered : signs) {
            Vec3 toSign = Vec3.m_82512_(rendered.pos).m_82546_(eye);
            if (!rendered.seen && toSign.m_82553_() <= SEE_DISTANCE && look.m_82526_(toSign.m_82541_()) >= LOOK_DOT) {
                rendered.seen = true;
                AlexHorrorMod.LOGGER.info("[SignObservation] player={} saw sign pos={} after={}t text='{}'",
                        player.m_6302_(), rendered.pos, now - rendered.placedTick, rendered.text);
            }
        }
    }

    static void onRightClickBlock(ServerPlayer player, BlockPos pos) {
        List<Rendered> signs = TRACKED.get(player.m_20148_());
        if (signs == null || pos == null) {
            return;
        }
        for (Rendered rendered : signs) {
            if (rendered.pos.equals(pos)) {
                rendered.seen = true;
                AlexHorrorMod.LOGGER.info("[SignObservation] player={} clicked sign pos={} text='{}'",
                        player.m_6302_(), pos, rendered.text);
            }
        }
    }
}
