// Stand-in for Minecraft's Level: a block map over flat default terrain (stone below y=64, grass at 64, air above), entities, time and weather.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dev.Console;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("overworld"));
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("the_nether"));
    /** END */
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("the_end"));
    public static final int GROUND_Y = 64;
    /** isClientSide */
    public final boolean f_46443_;
    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final RandomSource random = f_46441_;
    private final ResourceKey<Level> dimension;
    protected final Map<Long, BlockState> blocks = new HashMap<>();
    protected final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, net.minecraft.world.level.chunk.LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    /** How hard it rains, 0 to 1: follows the stored weather a hundredth a tick. */
    protected float rainLevel;
    protected boolean thundering;
    private final DamageSources damageSources = new DamageSources();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }
    /** getServer */
    public MinecraftServer m_7654_() { return null; }
    /** isClientSide */
    public boolean m_5776_() { return f_46443_; }
    /** dimensionType: only the nether has a ceiling; the nether and the end have a fixed time */
    public net.minecraft.world.level.dimension.DimensionType m_6042_() { return new net.minecraft.world.level.dimension.DimensionType(dimension.equals(f_46429_), dimension.equals(f_46429_) || dimension.equals(f_46430_)); }
    /** registryAccess */
    public net.minecraft.core.RegistryAccess m_9598_() { return net.minecraft.core.RegistryAccess.BUILTIN; }
    private final Map<Long, ResourceLocation> biomes = new HashMap<>();
    /** getBiome: plains, but where /fillbiome set another */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(BlockPos pos) {
        // Biomes are keyed by block column here, so they are the same at every height; Minecraft
        // stores them per 4×4×4 cell, so they can change with y.
        ResourceLocation id = biomes.getOrDefault(ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_()), net.minecraft.world.level.biome.Biomes.f_48202_.m_135782_());
        return m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256952_).m_246971_(ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256952_, id));
    }
    /** Sets the biome of one block column. */
    public void setBiome(int x, int z, ResourceLocation id) { biomes.put(ChunkPos.m_45589_(x, z), id); }
    /** getChunk(pos) */
    public net.minecraft.world.level.chunk.LevelChunk m_46865_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    /** scheduleTick: no block ticks here */
    public void m_186460_(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) { }
    /** getChunk */
    public net.minecraft.world.level.chunk.LevelChunk m_6325_(int cx, int cz) {
        return chunks.computeIfAbsent(ChunkPos.m_45589_(cx, cz), k -> new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(cx, cz)));
    }
    /** The chunks the level holds so far. */
    public java.util.Collection<net.minecraft.world.level.chunk.LevelChunk> chunks() { return chunks.values(); }
    public java.util.Set<BlockPos> blockEntityPositions() {
        java.util.Set<BlockPos> out = new java.util.HashSet<>();
        for (long key : blockEntities.keySet()) out.add(BlockPos.m_122022_(key));
        return out;
    }
    /** getGameTime */
    public long m_46467_() { return gameTime; }
    /** getDayTime */
    public long m_46468_() { return dayTime; }
    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();
    /** getWorldBorder */
    public net.minecraft.world.level.border.WorldBorder m_6857_() { return worldBorder; }
    /** getTimeOfDay: the sun's angle, 0..1 over a day */
    public float m_46942_(float partialTick) {
        // The nether and the end follow dayTime here too; Minecraft gives dimensions with fixed
        // time their fixed sun angle.
        double d = (dayTime / 24000.0 - 0.25) - Math.floor(dayTime / 24000.0 - 0.25);
        return (float) (d * 2.0 + (0.5 - Math.cos(d * Math.PI) / 2.0)) / 3.0F;
    }
    /** isDay */
    public boolean m_46461_() { long t = dayTime % 24000L; return t < 12542L || t > 23460L; }
    /** getSkyDarken: 0 by day, 11 at night; rain darkens the day */
    public int m_7445_() { return Math.min(11, (m_46462_() ? 11 : 0) + (raining ? 3 : 0)); }
    /** isNight */
    public boolean m_46462_() { return !m_46461_(); }
    /** isRaining: the rain has set in */
    public boolean m_46471_() { return rainLevel > 0.2F; }
    /** getLevelData: the stored weather, set at once (the rain level ramps up from it) */
    public net.minecraft.world.level.storage.LevelData m_6106_() { return () -> raining; }
    /** isThundering */
    public boolean m_46470_() { return thundering; }
    /** getRandom */
    public RandomSource m_213780_() { return f_46441_; }
    /** damageSources */
    public DamageSources m_269111_() { return damageSources; }
    /** getMinBuildHeight */
    public int m_141937_() { return -64; }
    /** getMaxBuildHeight */
    public int m_151558_() { return 320; }
    /** getSeaLevel */
    public int m_5736_() { return 63; }
    /** isOutsideBuildHeight */
    public boolean m_151570_(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); }

    /** The flat default terrain. */
    protected BlockState terrain(int y) {
        if (y < m_141937_() || y >= m_151558_()) return Blocks.f_50016_.m_49966_();
        if (y == m_141937_()) return Blocks.f_50752_.m_49966_();
        if (y < GROUND_Y) return Blocks.f_50069_.m_49966_();
        return y == GROUND_Y ? Blocks.f_50440_.m_49966_() : Blocks.f_50016_.m_49966_();
    }

    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(pos.m_121878_());
        return s != null ? s : terrain(pos.m_123342_());
    }

    /** setBlock */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags go unused, and no neighbour updates, block place or remove callbacks or client
        // updates follow; Minecraft's setBlock performs these according to the flags.
        if (m_151570_(pos)) return false;
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        blocks.put(pos.m_121878_(), state);
        if (old.m_60734_() != state.m_60734_()) blockEntities.remove(pos.m_121878_());
        if (state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock eb && !blockEntities.containsKey(pos.m_121878_())) {
            BlockEntity be = eb.m_142194_(pos.m_7949_(), state);
            if (be != null) { be.m_142339_(this); blockEntities.put(pos.m_121878_(), be); }
        }
        if (!f_46443_) Console.print("block", pos + " " + old.m_60734_() + " -> " + state.m_60734_());
        return true;
    }

    /** setBlock */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags, int recursion) { return m_7731_(pos, state, flags); }
    /** setBlockAndUpdate */
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
    /** removeBlock */
    public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }
    /** isEmptyBlock */
    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }
    /** isLoaded */
    public boolean m_46749_(BlockPos pos) { return !m_151570_(pos); }
    /** hasChunk */
    public boolean m_7232_(int cx, int cz) { return true; }
    /** canSeeSky */
    public boolean m_45527_(BlockPos pos) {
        for (int y = pos.m_123342_(); y < m_151558_(); y++) if (!m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())).m_60795_()) return false;
        return true;
    }
    /** getHeight(type, x, z): the first air above the highest block */
    public int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored and any non-air block counts; in Minecraft the type
        // decides, so one type skips leaves and another skips blocks that don't block motion.
        int top = GROUND_Y;
        for (long key : blocks.keySet()) {
            BlockPos p = BlockPos.m_122022_(key);
            if (p.m_123341_() == x && p.m_123343_() == z && p.m_123342_() > top) top = p.m_123342_();
        }
        for (int y = top; y >= m_141937_(); y--) if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1;
        return m_141937_();
    }
    public BlockPos getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types type, BlockPos pos) { return m_5452_(type, pos); }

    /** getHeightmapPos */
    public BlockPos m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }
    /** getBrightness: sky light open to the sky, block light 0 (no lighting engine) */
    public int m_45517_(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) return 0;
        // Night drops this to 4 and any cover to 0; Minecraft's stored sky light stays 15 under
        // open sky at night, spreads under cover, and leaves night to sky darkening.
        return m_45527_(pos) ? (m_46461_() ? 15 : 4) : 0;
    }
    /** getMaxLocalRawBrightness */
    public int m_46803_(BlockPos pos) { return m_45517_(LightLayer.SKY, pos); }

    /** getFluidState */
    public net.minecraft.world.level.material.FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    /** getBlockEntity */
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos.m_121878_()); }
    /** sendBlockUpdated: clients get the block and its block entity; the player reads a sign's text */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (!f_46443_ && m_7702_(pos) instanceof net.minecraft.world.level.block.entity.SignBlockEntity sign) Console.print("sign", pos + ": " + sign.shownText());
    }

    /** clip: walks the ray through the block map and stops at the first solid block */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        Vec3 step = len < 1.0E-6 ? Vec3.f_82478_ : d.m_82490_(0.05 / len);
        Vec3 p = from;
        for (double t = 0; t <= len; t += 0.05, p = p.m_82549_(step)) {
            BlockPos bp = BlockPos.m_274446_(p);
            BlockState s = m_8055_(bp);
            if (!s.m_60795_() && s.m_280555_()) {
                // The face is always UP and the location is the 0.05-step sample point inside the
                // block; Minecraft reports the face the ray entered and the exact point on the
                // block's shape.
                return new BlockHitResult(p, net.minecraft.core.Direction.UP, bp, false);
            }
        }
        return BlockHitResult.m_82426_(to, net.minecraft.core.Direction.UP, BlockPos.m_274446_(to));
    }

    public boolean addFreshEntity(Entity e) { return m_7967_(e); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) { return m_6249_(except, box, filter); }

    /** addFreshEntity: posts EntityJoinLevelEvent; a canceled entity is not added */
    public boolean m_7967_(Entity e) {
        if (entities.contains(e)) return false;
        e.f_19853_ = this;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(e, this))) return false;
        entities.add(e);
        if (!f_46443_ && !(e instanceof Player)) Console.print("entity", "added " + e.m_6095_() + " at " + e.m_20183_());
        return true;
    }

    /** Called by Entity.remove. */
    public void removeEntity(Entity e, Entity.RemovalReason reason) {
        if (entities.remove(e) && !f_46443_ && !(e instanceof Player)) Console.print("entity", "removed " + e.m_6095_() + " (" + reason.name().toLowerCase() + ")");
    }

    /** noCollision(entity, box): no solid block inside the box */
    public boolean m_45756_(Entity e, AABB box) {
        // Only the cells of solid blocks are tested; Minecraft also checks collision shapes,
        // entities with hard collision and the world border.
        for (BlockPos p : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_ - 1.0E-7, box.f_82292_ - 1.0E-7, box.f_82293_ - 1.0E-7)))
            if (m_8055_(p).m_280555_()) return false;
        return true;
    }
    /** getEntity(id) */
    public Entity m_6815_(int id) {
        for (Entity e : entities) if (e.m_19879_() == id) return e;
        return null;
    }

    public Entity entityByUuid(UUID id) {
        for (Entity e : entities) if (e.m_20148_().equals(id)) return e;
        return null;
    }

    public List<Entity> allEntities() { return new ArrayList<>(entities); }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_6443_(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (cls.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(cls.cast(e))) out.add(cls.cast(e));
        return out;
    }
    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_45976_(Class<T> cls, AABB box) { return m_6443_(cls, box, e -> true); }
    /** getEntities */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e != except && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }
    /** players */
    public abstract List<? extends Player> m_6907_();
    /** getNearestPlayer */
    public Player m_45930_(Entity from, double range) {
        Player best = null;
        // Spectators count here; Minecraft's getNearestPlayer(entity, range) skips them.
        for (Player p : m_6907_()) if (p != from && (range < 0 || p.m_20280_(from) < range * range) && (best == null || p.m_20280_(from) < best.m_20280_(from))) best = p;
        return best;
    }
    /** getNearestPlayer(x, y, z, range, predicate) */
    public Player m_5788_(double x, double y, double z, double range, Predicate<Entity> filter) {
        Player best = null;
        for (Player p : m_6907_()) {
            double d = p.m_20275_(x, y, z);
            if ((range < 0 || d < range * range) && filter.test(p) && (best == null || d < best.m_20275_(x, y, z))) best = p;
        }
        return best;
    }
    /** getPlayerByUUID */
    public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** playSound */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (!f_46443_) Console.print("sound", sound + " (" + source.name().toLowerCase() + ") at " + BlockPos.m_274561_(x, y, z) + " volume " + volume + " pitch " + pitch);
    }
    /** playSound */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }
    /** levelEvent */
    public void m_46796_(int type, BlockPos pos, int data) { }

    /** Advances time and ticks every entity once. */
    public void tickLevel() {
        gameTime++;
        // Day time always advances; Minecraft's server stops it when the doDaylightCycle rule is
        // off.
        dayTime++;
        rainLevel = Math.max(0.0F, Math.min(1.0F, rainLevel + (raining ? 0.01F : -0.01F)));
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.m_213877_() && !(e instanceof Player)) e.m_8119_();
        }
    }
}
