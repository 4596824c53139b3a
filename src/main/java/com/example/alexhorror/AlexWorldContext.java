/*
 * Turns a server player's position, light, time, nearby players and server population into a
 * SceneSummary, merges in counters and a focus string passed as a DirectorScene, and derives one
 * activity label from the resulting flags. summarize gathers each world flag through the static
 * helpers below, such as the upward column scan in isUnderground and the isolation and session
 * checks. It clamps the director counters at zero and normalizes the focus. The helpers are
 * public, so other code can test caves, isolation or overworld survival without building a full
 * summary, and no state is kept between calls.
 */
package com.example.alexhorror;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

public final class AlexWorldContext {
    /**
     * Limits how far above the player isUnderground scans: heights y+2 through y+41 at most, or
     * fewer when the level's height limit is lower.
     */
    private static final int UNDERGROUND_SCAN_BLOCKS = 40;
    /**
     * Number of natural-ground blocks the scan must find. They need not touch, so separate layers
     * add up.
     */
    private static final int UNDERGROUND_MIN_GROUND_ABOVE = 3;

    private AlexWorldContext() {}

    /**
     * Scene data from the caller. summarize copies mining as is, clamps the depth and minute
     * counters at zero, and trims and lowercases focus.
     */
    public record DirectorScene(
            String focus,
            int depthDelta,
            long caveMinutes,
            long miningMinutes,
            long surfaceMinutes,
            boolean mining) {

        /**
         * Neutral scene with an empty focus and zeroed counters, used when no director scene or a
         * null one is given.
         */
        public static DirectorScene none() {
            return new DirectorScene("", 0, 0, 0, 0, false);
        }
    }

    /**
     * Snapshot built by summarize. mining, the three minute counters, depthDelta and directorFocus
     * come from the DirectorScene; the other flags, light, height and speed come from the world.
     */
    public record SceneSummary(
            boolean inCave,
            boolean night,
            boolean lowLight,
            boolean isolated,
            boolean multiplayer,
            boolean overworldSurvival,
            boolean mining,
            boolean canSeeSky,
            int y,
            int skyLight,
            int blockLight,
            int depthDelta,
            long caveMinutes,
            long miningMinutes,
            long surfaceMinutes,
            double horizontalSpeed,
            String directorFocus,
            String activity) {

        public boolean inCaveOrNight() {
            return inCave || night;
        }

        /**
         * A null focus counts as empty, and the match is a plain substring test, so a focus of
         * "deep_mining" makes this true even above ground.
         */
        public boolean caveLike() {
            String focus = directorFocus == null ? "" : directorFocus;
            return inCave || focus.contains("cave") || focus.contains("mining");
        }

        /**
         * Needs at least one surface minute and no positive cave minutes; for example,
         * surfaceMinutes 2 with caveMinutes 0 gives true, but caveMinutes 1 gives false.
         */
        public boolean surfaceAfterCave() {
            return !inCave && surfaceMinutes >= 1L && caveMinutes <= 0L;
        }
    }

    public static SceneSummary summarize(ServerPlayer player) {
        return summarize(player, DirectorScene.none());
    }

    /**
     * A null directorScene becomes DirectorScene.none(). A null player gets every world flag
     * false, zero height, light and speed, activity "unknown", and director counters without the
     * zero clamp applied further down.
     */
    public static SceneSummary summarize(ServerPlayer player, DirectorScene directorScene) {
        DirectorScene director = directorScene == null ? DirectorScene.none() : directorScene;
        if (player == null) {
            return new SceneSummary(false, false, false, false, false, false, director.mining(), false,
                    0, 0, 0, director.depthDelta(), director.caveMinutes(), director.miningMinutes(),
                    director.surfaceMinutes(), 0.0D, normalizeFocus(director.focus()), "unknown");
        }

        BlockPos pos = player.m_20183_();
        Level level = player.m_9236_();
        boolean canSeeSky = level.m_45527_(pos);
        int skyLight = level.m_45517_(LightLayer.SKY, pos);
        int blockLight = level.m_45517_(LightLayer.BLOCK, pos);
        boolean inCave = isInCave(player);
        boolean night = isNight(player);
        // Both light levels must be 7 or below, so a cave spot with block light 12 is not low
        // light.
        boolean lowLight = blockLight <= 7 && skyLight <= 7;
        // Counts as isolated when the server has at most one player, or when the 32-block box
        // around the player holds no other non-spectator player.
        boolean isolated = isSingleplayerSession(player) || isPlayerIsolatedInBox(player.m_284548_(), player, 32.0D);
        boolean multiplayer = isMultiplayerSession(player);
        boolean survival = isOverworldSurvivalPlayer(player);
        Vec3 movement = player.m_20184_();
        // Vertical motion is ignored, so falling alone gives zero speed; a movement of 0.3 on x
        // and 0.4 on z gives 0.5.
        double horizontalSpeed = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
        boolean mining = director.mining();

        // Counters are clamped at zero here, so a negative director value never reaches the
        // summary for a real player.
        return new SceneSummary(inCave, night, lowLight, isolated, multiplayer, survival, mining, canSeeSky,
                pos.m_123342_(), skyLight, blockLight, Math.max(0, director.depthDelta()),
                Math.max(0L, director.caveMinutes()), Math.max(0L, director.miningMinutes()),
                Math.max(0L, director.surfaceMinutes()), horizontalSpeed, normalizeFocus(director.focus()),
                inferActivity(inCave, night, lowLight, mining, player.m_20142_(), horizontalSpeed, canSeeSky));
    }

    public static boolean isInCave(ServerPlayer player) {
        return player != null && isUnderground(player.m_9236_(), player.m_20183_());
    }

    public static boolean isUnderground(Level level, BlockPos pos) {
        // False for a null level or position, an unloaded position, or when the sky is visible
        // from the block above pos.
        if (level == null || pos == null || !level.m_46749_(pos) || level.m_45527_(pos.m_7494_())) {
            return false;
        }

        int ground = 0;
        int top = Math.min(level.m_151558_(), pos.m_123342_() + 2 + UNDERGROUND_SCAN_BLOCKS);
        // Starts two blocks up, above the blocks a standing player occupies.
        for (int y = pos.m_123342_() + 2; y < top; y++) {
            BlockPos above = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
            // An unloaded block ends the scan with false, because reaching three would already
            // have returned.
            if (!level.m_46749_(above)) {
                break;
            }

            // Counts natural blocks anywhere in the column; for example, natural blocks at y+3,
            // y+10 and y+20 make three and return true.
            if (isNaturalGround(level.m_8055_(above))) {
                ground++;
                if (ground >= UNDERGROUND_MIN_GROUND_ABOVE) {
                    return true;
                }
            }

            // Sky visibility is checked after counting, so a natural block that sees the sky still
            // counts before the scan stops.
            if (level.m_45527_(above)) {
                break;
            }
        }
        return false;
    }

    /**
     * Natural ground means any block in five vanilla tags or five Forge tags (stone, ores, gravel,
     * sandstone, netherrack), or one of seven listed blocks.
     */
    static boolean isNaturalGround(BlockState state) {
        return state.m_204336_(BlockTags.f_13061_)
                || state.m_204336_(BlockTags.f_13062_)
                || state.m_204336_(BlockTags.f_144274_)
                || state.m_204336_(BlockTags.f_13029_)
                || state.m_204336_(BlockTags.f_198156_)
                || state.m_204336_(Tags.Blocks.STONE)
                || state.m_204336_(Tags.Blocks.ORES)
                || state.m_204336_(Tags.Blocks.GRAVEL)
                || state.m_204336_(Tags.Blocks.SANDSTONE)
                || state.m_204336_(Tags.Blocks.NETHERRACK)
                || state.m_60713_(Blocks.f_50129_)
                || state.m_60713_(Blocks.f_152497_)
                || state.m_60713_(Blocks.f_152537_)
                || state.m_60713_(Blocks.f_152597_)
                || state.m_60713_(Blocks.f_50354_)
                || state.m_60713_(Blocks.f_50568_)
                || state.m_60713_(Blocks.f_50752_);
    }

    /**
     * Checks true distance against every player in the same level, skipping the player itself by
     * UUID and skipping spectators. Comparing squared distances avoids a square root; with radius
     * 32, a player 20 blocks away makes this false.
     */
    public static boolean isPlayerIsolated(ServerPlayer player, double radius) {
        if (player == null) {
            return false;
        }
        double radiusSqr = radius * radius;
        for (ServerPlayer other : player.m_284548_().m_6907_()) {
            if (other.m_20148_().equals(player.m_20148_()) || other.m_5833_()) {
                continue;
            }
            if (other.m_20280_(player) <= radiusSqr) {
                return false;
            }
        }
        return true;
    }

    /**
     * The box grows by radius on every side of the player's block, so its corners reach farther
     * than radius. A player 30 blocks off on both x and z, about 42 blocks away, still breaks
     * isolation at radius 32.
     */
    public static boolean isPlayerIsolatedInBox(ServerLevel level, ServerPlayer player, double radius) {
        if (level == null || player == null) {
            return false;
        }
        AABB checkBox = new AABB(player.m_20183_()).m_82400_(radius);
        return level.m_6443_(ServerPlayer.class, checkBox, other -> other != player && !other.m_5833_())
                .isEmpty();
    }

    public static boolean isOverworldSurvivalPlayer(ServerPlayer player) {
        return isSurvivalPlayer(player) && player.m_9236_().m_46472_().equals(Level.f_46428_);
    }

    /**
     * Rejects spectators and creative players only, so other game modes pass.
     */
    public static boolean isSurvivalPlayer(ServerPlayer player) {
        return player != null && !player.m_5833_() && !player.m_7500_();
    }

    /**
     * False when the level or its server is missing or the player fails the overworld survival
     * test; otherwise true on a server with at most one player, or when the box check finds nobody
     * else.
     */
    public static boolean isEligibleIsolatedOverworldTarget(ServerLevel level, ServerPlayer player,
            double isolationRadius) {
        if (level == null || level.m_7654_() == null) {
            return false;
        }
        if (!isOverworldSurvivalPlayer(player)) {
            return false;
        }
        return level.m_7654_().m_7416_() <= 1
                || isPlayerIsolatedInBox(level, player, isolationRadius);
    }

    /**
     * Splits on player count: at most one means singleplayer, two or more means multiplayer, and
     * both checks are false without a player or server.
     */
    public static boolean isSingleplayerSession(ServerPlayer player) {
        return player != null && player.m_20194_() != null && player.m_20194_().m_7416_() <= 1;
    }

    public static boolean isMultiplayerSession(ServerPlayer player) {
        return player != null && player.m_20194_() != null && player.m_20194_().m_7416_() > 1;
    }

    public static boolean isNight(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // Day time is reduced to a 24000-tick cycle, and 13000 onward counts as night; 37000
        // becomes 13000, which is night.
        long timeOfDay = player.m_284548_().m_46468_() % 24000L;
        return timeOfDay >= 13000L;
    }

    /**
     * The first matching rule wins, and mining outranks everything. Fleeing needs sprinting at
     * speed 0.18 or more while in a cave, at night or in low light; traveling needs 0.12. A player
     * sprinting at 0.2 underground who is not mining is fleeing, not caving.
     */
    private static String inferActivity(boolean inCave, boolean night, boolean lowLight, boolean mining,
            boolean sprinting, double horizontalSpeed, boolean canSeeSky) {
        if (mining && inCave) {
            return "mining_underground";
        }
        if (mining) {
            return "mining";
        }
        if (sprinting && horizontalSpeed >= 0.18D && (inCave || night || lowLight)) {
            return "fleeing";
        }
        if (inCave && lowLight) {
            return "deep_caving";
        }
        if (inCave) {
            return "caving";
        }
        if (night && !canSeeSky) {
            return "sheltered_at_night";
        }
        if (night) {
            return "outside_at_night";
        }
        if (horizontalSpeed >= 0.12D) {
            return "traveling";
        }
        return "lingering";
    }

    private static String normalizeFocus(String focus) {
        // Uses the root locale so the lowercasing does not depend on the server's language
        // settings.
        return focus == null ? "" : focus.trim().toLowerCase(Locale.ROOT);
    }
}
