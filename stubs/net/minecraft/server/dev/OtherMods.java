// Stand-in for the other mods the host reports installed (-Dalexhorror.host.mods): plain entries under the names the mod looks up.
package net.minecraft.server.dev;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

final class OtherMods {
    /** Each mod's entities (plain mobs), its blocks and its structures (a start covers the 3x3 chunks around its own). */
    private static final Map<String, List<String>> ENTITIES = new TreeMap<>(Map.of(
            "anomaly_rephased", List.of("a_hunt_shadow", "a_look", "a_spectator", "a_haunt", "a_happy", "a_statue"),
            "whisperingspirits", List.of("whispering_spirit"),
            "from_the_caves", List.of("billy", "pale_demon", "from_the_caves", "jane", "crossed_jane", "fromthecaveseyeless", "fromthecavesfar"),
            "herobrine", List.of("herobrine"),
            "intensehorror", List.of("horror"),
            "cave_dweller", List.of("cave_dweller")));
    private static final Map<String, List<String>> ITEMS = Map.of("exposure", List.of("photograph"));
    private static final Map<String, List<String>> DIMENSIONS = Map.of("the_deep_void", List.of("deep_void"));
    private static final Map<String, List<String>> BLOCKS = Map.of("twilightforest", List.of("twilight_portal"));
    private static final Map<String, List<String>> STRUCTURES = Map.of("watching", List.of("leafless_grove", "ocean_sand_pyramid"),
            "mvs", List.of("large_warped_tower"));

    private OtherMods() {
    }

    /** A plain creature of another mod: it stands where it is put. */
    static final class Creature extends PathfinderMob {
        Creature(EntityType<? extends PathfinderMob> type, Level level) {
            super(type, level);
        }
    }

    static void register() {
        ENTITIES.forEach((mod, ids) -> {
            if (!ModList.get().isLoaded(mod)) return;
            ids.forEach(id -> ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation(mod, id),
                    EntityType.Builder.<Creature>m_20704_(Creature::new, MobCategory.MONSTER).m_20712_(mod + ":" + id)));
            Console.print("host", "stand-in mod " + mod + ": entities " + ids);
        });
        BLOCKS.forEach((mod, ids) -> {
            if (!ModList.get().isLoaded(mod)) return;
            ids.forEach(id -> BuiltInRegistries.f_256975_.register(new ResourceLocation(mod, id), new Block(mod + ":" + id, false)));
            Console.print("host", "stand-in mod " + mod + ": blocks " + ids);
        });
        STRUCTURES.forEach((mod, ids) -> {
            if (!ModList.get().isLoaded(mod)) return;
            ids.forEach(id -> net.minecraft.core.RegistryAccess.BUILTIN.m_175515_(Registries.f_256944_).register(new ResourceLocation(mod, id), new Structure() {
                @Override
                public StructureStart m_226596_(net.minecraft.core.RegistryAccess r, net.minecraft.world.level.chunk.ChunkGenerator g,
                        net.minecraft.world.level.biome.BiomeSource b, net.minecraft.world.level.levelgen.RandomState rs,
                        net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager t, long seed, ChunkPos pos,
                        int refs, net.minecraft.world.level.LevelHeightAccessor level, java.util.function.Predicate<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biome) {
                    return new StructureStart(new BoundingBox(pos.m_45604_() - 16, Level.GROUND_Y - 4, pos.m_45605_() - 16,
                            pos.m_45608_() + 16, Level.GROUND_Y + 32, pos.m_45609_() + 16));
                }
            }));
            Console.print("host", "stand-in mod " + mod + ": structures " + ids);
        });
        ITEMS.forEach((mod, ids) -> {
            if (!ModList.get().isLoaded(mod)) return;
            ids.forEach(id -> ForgeRegistries.ITEMS.register(new ResourceLocation(mod, id), new net.minecraft.world.item.Item(mod + ":" + id)));
            Console.print("host", "stand-in mod " + mod + ": items " + ids);
        });
    }

    /** The dimensions of the mods reported installed, added to a server as it starts. */
    static void addLevels(net.minecraft.server.MinecraftServer server) {
        DIMENSIONS.forEach((mod, ids) -> {
            if (ModList.get().isLoaded(mod)) ids.forEach(id -> server.addLevel(net.minecraft.resources.ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(mod, id))));
        });
    }

    /** /place structure: the structure's start is recorded in its chunk, as world generation would (no blocks are placed). */
    static String placeStructure(ServerLevel level, String id, BlockPos at) {
        Structure structure = level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(new ResourceLocation(id));
        if (structure == null) return null;
        ChunkPos pos = new ChunkPos(at);
        // The biome source, random state and template manager are passed as null and the seed as
        // 0. Vanilla /place structure passes the level's real ones, and after that it also places
        // the structure's blocks chunk by chunk.
        StructureStart start = structure.m_226596_(level.m_9598_(), level.m_7726_().m_8481_(), null, null, null, 0L, pos, 0, level, b -> true);
        if (!start.m_73603_()) return null;
        BoundingBox box = start.m_73601_();
        for (int cx = box.m_162395_() >> 4; cx <= box.m_162399_() >> 4; cx++) {
            for (int cz = box.m_162398_() >> 4; cz <= box.m_162401_() >> 4; cz++) level.m_6325_(cx, cz).m_213843_(structure, pos.m_45588_());
        }
        level.m_6325_(pos.f_45578_, pos.f_45579_).m_213792_(structure, start);
        return "Generated structure " + id + " at " + box;
    }
}
