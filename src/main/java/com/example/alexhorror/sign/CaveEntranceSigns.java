package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ServerScopedState;
import com.example.alexhorror.config.DiscLootConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * "turn back" signs at cave mouths. A structural test finds them: a surface position is a cave
 * mouth when it is passable on a solid floor, reasonably level with the player, and walking
 * {@link #TUNNEL_DEPTH} blocks inward from it stays passable with a roof overhead — an actual
 * tunnel, the kind a player is about to walk into.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CaveEntranceSigns {

    /**
     * Each placement picks one of these uniformly; layout() wraps the pick to at most four
     * 15-character rows.
     */
    static final List<String> LINES = List.of("turn back", "do not enter", "dont go in there", "stay out");

    private static final int SCAN_INTERVAL_TICKS = 100; // 5s
    private static final long COOLDOWN_TICKS = 24000L; // one full Minecraft day between signs
    private static final double CHANCE_PER_CAVE = 0.35;

    private static final int MIN_DISTANCE = 10;
    private static final int MAX_DISTANCE = 28;
    private static final int MAX_HEIGHT_DIFFERENCE = 12;
    private static final int TUNNEL_DEPTH = 7;
    private static final double OUT_OF_VIEW_DEGREES = 60.0;

    /**
     * Player UUID to the server tick of that player's last placed sign; it is written only on
     * success, so failed attempts do not start the cooldown.
     */
    private static final Map<UUID, Long> LAST_SIGN = ServerScopedState.clearedOnServerStop(new HashMap<>());
    /** Caves already rolled against, so passing the same mouth again never rolls twice. */
    private static final Map<UUID, Set<Long>> ROLLED_CAVES = ServerScopedState.clearedOnServerStop(new HashMap<>());
    /**
     * One counter for all players: every player is scanned together once per SCAN_INTERVAL_TICKS.
     */
    private static int scanTicks;

    private CaveEntranceSigns() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Counting only the END phase keeps the interval in whole server ticks, since the event
        // also fires for the START phase.
        if (event.phase != TickEvent.Phase.END || ++scanTicks < SCAN_INTERVAL_TICKS) return;
        scanTicks = 0;

        long now = event.getServer().m_129921_();
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            Long last = LAST_SIGN.get(player.m_20148_());
            if (last != null && now - last < COOLDOWN_TICKS) continue;
            if (!player.m_6084_() || player.m_5833_() || player.m_20072_()) continue;
            // Only the Level.f_46428_ dimension, and only while the block above the player's feet
            // passes the same sky test the tunnel walk uses below.
            if (!(player.m_9236_() instanceof ServerLevel level)
                    || level.m_46472_() != Level.f_46428_
                    || !level.m_45527_(player.m_20183_().m_7494_())) continue;

            Mouth mouth = findMouth(level, player, false);
            if (mouth == null || !SignAreaLimit.allows(level, Vec3.m_82512_(mouth.signPos()))) continue;

            Set<Long> rolled = ROLLED_CAVES.computeIfAbsent(player.m_20148_(), id -> new HashSet<>());
            // The mouth is marked before the chance roll, so a failed roll or a failed placement
            // still uses it up until the server stops.
            if (!rolled.add(caveKey(mouth.signPos()))) continue; // already rolled against this mouth
            // With a rate scale of 1.0 the chance is 35%; at a scale of about 2.86 or more every
            // roll passes, and at 0 none do.
            if (player.m_217043_().m_188500_() >= CHANCE_PER_CAVE * DiscLootConfig.signRateScale()) continue;

            if (place(level, player, mouth)) {
                LAST_SIGN.put(player.m_20148_(), now);
            }
        }
    }

    /** Places a sign at any cave mouth in reach, whichever way the player faces. */
    public static boolean forcePlace(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        Mouth mouth = findMouth(level, player, true);
        return mouth != null && place(level, player, mouth);
    }

    record Mouth(BlockPos signPos, Direction inward) {}

    /**
     * Looks for a cave mouth around the player on the server heightmap. The automatic scanner only
     * returns mouths outside the player's view; {@code anyDirection} lifts that restriction.
     */
    static Mouth findMouth(ServerLevel level, ServerPlayer player, boolean anyDirection) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();

        // Nearer rings go first (10, 12, ... 28), 36 angles each, so the closest mouth found wins.
        // That is at most 360 columns per player per scan.
        for (int distance = MIN_DISTANCE; distance <= MAX_DISTANCE; distance += 2) {
            for (int degrees = 0; degrees < 360; degrees += 10) {
                double radians = Math.toRadians(degrees);
                BlockPos column = BlockPos.m_274561_(
                        player.m_20185_() + Math.cos(radians) * distance,
                        player.m_20186_(),
                        player.m_20189_() + Math.sin(radians) * distance);
                if (!level.m_46749_(column)) continue;

                // The spot is the block just above the top heightmap surface, which ignores
                // leaves, so a mouth under a canopy can still be found.
                BlockPos spot = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
                if (Math.abs(spot.m_123342_() - player.m_146904_()) > MAX_HEIGHT_DIFFERENCE) continue;

                // The same point serves as the target of both the view-angle test and the
                // line-of-sight ray.
                Vec3 signCenter = Vec3.m_82539_(spot).m_82520_(0.0, 0.8, 0.0);
                // Automatic scans accept only points at least 60 degrees off the horizontal look
                // direction, so the sign appears outside the player's view.
                if (!anyDirection
                        && horizontalAngle(look, signCenter.m_82546_(eye)) < OUT_OF_VIEW_DEGREES) {
                    continue;
                }
                for (Direction inward : Direction.Plane.HORIZONTAL) {
                    if (isEntrance(level, spot, inward) && canSee(level, player, eye, signCenter)) {
                        return new Mouth(spot, inward);
                    }
                }
            }
        }
        return null;
    }

    /** Two passable blocks on a solid floor, leading inward into a roofed tunnel. */
    static boolean isEntrance(ServerLevel level, BlockPos spot, Direction inward) {
        if (!passable(level, spot) || !passable(level, spot.m_7494_())) return false;
        BlockPos floor = spot.m_7495_();
        // The floor must present a sturdy upward face, or a standing sign placed here would not
        // survive.
        if (!level.m_8055_(floor).m_60783_(level, floor, Direction.UP)) return false;

        BlockPos cell = spot;
        for (int k = 1; k <= TUNNEL_DEPTH; k++) {
            BlockPos next = null;
            // The path can rise one block or drop up to two per step, so after seven steps it may
            // end up to seven above or fourteen below the spot.
            for (int dy : new int[] {0, -1, 1, -2}) { // tunnels slope gently; try level first
                BlockPos candidate = cell.m_121945_(inward).m_6630_(dy);
                if (passable(level, candidate) && passable(level, candidate.m_7494_())) {
                    next = candidate;
                    break;
                }
            }
            // A step into an unloaded block ends the walk as "not a tunnel" rather than reading
            // further into it.
            if (next == null || !level.m_46749_(next)) return false;
            cell = next;
            // The first step may still see the sky; everything after it must not be open sky,
            // and must have a roof overhead within a few blocks.
            if (k >= 2 && level.m_45527_(cell)) return false;
            if (k >= 2 && !isNaturalRoof(level, cell)) return false;
        }
        return true;
    }

    private static boolean passable(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Open means no fluid at all, and air or a replaceable block. Grass-choked mouths count;
        // flooded tunnels do not.
        return level.m_6425_(pos).m_76178_()
                && (state.m_60795_() || state.m_247087_());
    }

    /**
     * The first solid block two to five above the cell decides: it must be one of the accepted
     * roof materials.
     */
    private static boolean isNaturalRoof(ServerLevel level, BlockPos cell) {
        // The search starts at 2 because the cell and the block above it are already known to be
        // passable.
        for (int up = 2; up <= 5; up++) {
            BlockState state = level.m_8055_(cell.m_6630_(up));
            if (state.m_60795_() || state.m_247087_()) continue;
            return state.m_204336_(BlockTags.f_13061_)
                    || state.m_204336_(BlockTags.f_144274_)
                    || state.m_60713_(Blocks.f_49994_)
                    || state.m_204336_(BlockTags.f_13029_)
                    || state.m_204336_(BlockTags.f_198156_)
                    || state.m_60713_(Blocks.f_50062_)
                    || state.m_204336_(BlockTags.f_144262_)
                    || state.m_204336_(BlockTags.f_144258_)
                    || state.m_204336_(BlockTags.f_144264_);
        }
        // A cell with nothing solid two to five blocks up has no roof, so shafts and open ravines
        // are rejected.
        return false;
    }

    private static boolean canSee(ServerLevel level, ServerPlayer player, Vec3 eye, Vec3 sign) {
        // Fluids are ignored, so the mouth still counts as visible across water.
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, sign,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    private static boolean place(ServerLevel level, ServerPlayer player, Mouth mouth) {
        BlockPos pos = mouth.signPos();
        String line = LINES.get(player.m_217043_().m_188503_(LINES.size()));
        if (!placeStandingSign(level, pos, player.m_20182_(), line)) return false;
        SignAreaLimit.record(level, Vec3.m_82512_(pos));

        AlexHorrorMod.LOGGER.info("[CaveEntranceSign] player={} pos={} inward={} line='{}'",
                player.m_6302_(), pos, mouth.inward(), line);
        return true;
    }

    /**
     * Standing sign rotated to face {@code faceToward}. Ecologics flowering-azalea signs when
     * present, vanilla oak otherwise. Only placed where the sign can survive.
     */
    static boolean placeStandingSign(ServerLevel level, BlockPos pos, Vec3 faceToward, String text) {
        return placeStandingSign(level, pos, faceToward, text, false);
    }

    /**
     * Forcing skips the survival check and places without neighbour reactions. Ordinary gameplay
     * still requires the placement to be supportable.
     */
    static boolean placeStandingSign(ServerLevel level, BlockPos pos, Vec3 faceToward, String text, boolean force) {
        Block block = level.m_9598_().m_175515_(Registries.f_256747_)
                .m_6612_(ResourceLocation.fromNamespaceAndPath("ecologics", "flowering_azalea_sign"))
                .filter(StandingSignBlock.class::isInstance)
                .orElse(Blocks.f_50095_);
        BlockState state = block.m_49966_()
                .m_61124_(StandingSignBlock.f_56987_,
                        rotationToward(Vec3.m_82539_(pos), faceToward));
        if (!force && !state.m_60710_(level, pos)) return false;

        // Block flags are bitfields: 2 sends the change to clients, 16 prevents neighbour
        // reactions, so a forced sign without support does not break itself.
        int flags = force ? 18 : 3;
        level.m_7731_(pos, state, flags);
        if (!(level.m_7702_(pos) instanceof SignBlockEntity sign)) return false;
        SignTextWriter.setLinesAndSync(level, pos, state, sign,
                layout(text).stream().map(Component::m_237113_).toArray(Component[]::new));
        return true;
    }

    /** Sixteen standing-sign directions: board face opposite the sign-to-viewer direction. */
    static int rotationToward(Vec3 sign, Vec3 viewer) {
        // The yaw comes from the viewer's offset. A viewer one block along +x gives atan2(-1, 0) =
        // -90 degrees. That is -4 sixteenths, floored to -4, and masked with & 15 to 12.
        double degrees = Math.toDegrees(Mth.m_14136_(-(viewer.f_82479_ - sign.f_82479_),
                viewer.f_82481_ - sign.f_82481_));
        // Adding 0.5 before the floor rounds to the nearest 22.5-degree step. The mask wraps
        // negative results into 0 to 15.
        return Mth.m_14107_(degrees / 22.5 + 0.5) & 15;
    }

    /** Four 15-character lines, vertically centred by line. */
    static List<String> layout(String text) {
        List<String> lines = SignTextLayout.wrapLines(text, 15, 4);
        List<String> padded = new ArrayList<>();
        // Integer division places odd leftovers on top. One or two lines start at row 1; three or
        // four start at row 0.
        int top = (4 - lines.size()) / 2;
        for (int i = 0; i < 4; i++) {
            padded.add(i < top || i - top >= lines.size() ? "" : lines.get(i - top));
        }
        return padded;
    }

    private static double horizontalAngle(Vec3 a, Vec3 b) {
        Vec3 flatA = new Vec3(a.f_82479_, 0.0, a.f_82481_).m_82541_();
        Vec3 flatB = new Vec3(b.f_82479_, 0.0, b.f_82481_).m_82541_();
        // The clamp keeps rounding error from pushing acos out of its domain. Looking straight up
        // or down gives a zero horizontal vector, a dot product of 0 and so 90 degrees, which
        // passes the out-of-view test.
        return Math.toDegrees(Math.acos(Mth.m_14008_(flatA.m_82526_(flatB), -1.0, 1.0)));
    }

    /** One mouth = one 8-block bucket, so re-entering the same cave does not roll again. */
    private static long caveKey(BlockPos pos) {
        // >> 3 floors for negatives too: x = -1 maps to -1 and x = 7 to 0. Mouths in the same
        // 8-block cell share one roll. One entrance spread across a cell boundary can be rolled
        // twice.
        return BlockPos.m_121882_(pos.m_123341_() >> 3, pos.m_123342_() >> 3, pos.m_123343_() >> 3);
    }
}
