// Stand-in for the vanilla commands that set a scene: /setblock, /fill, /tp, /time set, /weather, /place structure, /locate structure, /summon, /kill, /spawnpoint, /give, /fillbiome.
package net.minecraft.server.dev;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.LiteralMessage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraftforge.registries.ForgeRegistries;

final class SceneCommands {
    private SceneCommands() {
    }

    interface Action {
        String run(CommandSourceStack source, String[] args) throws CommandSyntaxException;
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        add(dispatcher, "setblock", (s, a) -> {
            // Only a bare block name is read. Vanilla /setblock also takes block-state brackets,
            // block NBT and the replace, destroy and keep modes, and it fails when the block is
            // already there; this stub reports a change either way.
            need(a, 4, "/setblock <x> <y> <z> <block>");
            BlockPos pos = pos(s, a, 0);
            s.m_81372_().m_46597_(pos, block(a[3]).m_49966_());
            return "Changed the block at " + pos;
        });
        add(dispatcher, "fill", (s, a) -> {
            // This stub has no limit on the area, unlike vanilla /fill, which refuses an area
            // larger than its block limit. The hollow, outline, keep, destroy and replace modes of
            // vanilla are not read either.
            need(a, 7, "/fill <x1> <y1> <z1> <x2> <y2> <z2> <block>");
            BlockPos from = pos(s, a, 0), to = pos(s, a, 3);
            Block block = block(a[6]);
            int n = 0;
            for (BlockPos p : BlockPos.m_121940_(from, to)) if (s.m_81372_().m_46597_(p, block.m_49966_())) n++;
            return "Successfully filled " + n + " block(s)";
        });
        add(dispatcher, "tp", (s, a) -> {
            // Only the three-coordinate form for the player running the command is supported here.
            // Vanilla /tp also takes target entities, another entity as the destination, and a
            // rotation.
            need(a, 3, "/tp <x> <y> <z>");
            ServerPlayer player = s.m_81375_();
            Vec3 at = new Vec3(coord(a[0], player.m_20185_()), coord(a[1], player.m_20186_()), coord(a[2], player.m_20189_()));
            player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
            SinglePlayerHost.loadChunksAround(player);
            return "Teleported " + player.m_36316_().getName() + " to " + at;
        });
        add(dispatcher, "time", (s, a) -> {
            need(a, 2, "/time set <day|noon|night|midnight|ticks>");
            if (!a[0].equals("set")) throw error("Unknown time action: " + a[0]);
            long time = switch (a[1]) {
                case "day" -> 1000L;
                case "noon" -> 6000L;
                case "night" -> 13000L;
                case "midnight" -> 18000L;
                default -> (long) number(a[1]);
            };
            for (ServerLevel level : s.m_81377_().m_129785_()) level.m_8615_(time);
            return "Set the time to " + time;
        });
        add(dispatcher, "place", (s, a) -> {
            need(a, 2, "/place structure <structure> [<x> <y> <z>]");
            if (!a[0].equals("structure")) throw error("Unknown place action: " + a[0]);
            String done = OtherMods.placeStructure(s.m_81372_(), a[1], a.length >= 5 ? pos(s, a, 2) : BlockPos.m_274446_(s.m_81371_()));
            // A structure whose start comes back invalid is also reported here as unknown. Vanilla
            // reports a failed placement differently from an unknown structure id.
            if (done == null) throw error("Unknown structure '" + a[1] + "'");
            return done;
        });
        add(dispatcher, "locate", (s, a) -> {
            need(a, 2, "/locate structure <structure>");
            if (!a[0].equals("structure")) throw error("Unknown locate action: " + a[0]);
            ResourceLocation id = new ResourceLocation(a[1]);
            net.minecraft.core.Registry<net.minecraft.world.level.levelgen.structure.Structure> registry = s.m_81372_().m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_);
            if (registry.m_7745_(id) == null) throw error("There is no structure with type \"" + id + "\"");
            BlockPos from = BlockPos.m_274446_(s.m_81371_());
            var found = s.m_81372_().m_7726_().m_8481_().m_223037_(s.m_81372_(), net.minecraft.core.HolderSet.m_205809_(registry.m_263177_(registry.m_7745_(id))), from, 100, false);
            if (found == null) throw error("Could not find a structure of type \"" + id + "\" nearby");
            BlockPos at = found.getFirst();
            int distance = (int) Math.floor(Math.sqrt(Math.pow(at.m_123341_() - from.m_123341_(), 2) + Math.pow(at.m_123343_() - from.m_123343_(), 2)));
            return "The nearest " + id + " is at [" + at.m_123341_() + ", ~, " + at.m_123343_() + "] (" + distance + " blocks away)";
        });
        add(dispatcher, "summon", (s, a) -> {
            need(a, 1, "/summon <entity> [<x> <y> <z>] [{Owner:\"<player>\",CustomName:\"<name>\"}]");
            EntityType<?> type = entityType(a[0]);
            Entity e = type.m_20615_(s.m_81372_());
            if (e == null) throw error("Unable to summon " + a[0]);
            BlockPos at = a.length >= 4 ? pos(s, a, 1) : BlockPos.m_274446_(s.m_81371_());
            String nbt = a[a.length - 1].startsWith("{") ? a[a.length - 1] : "";
            // Only Owner and CustomName are picked out of the braces, and CustomName is read as
            // plain text. Vanilla parses the whole SNBT, reads CustomName as a JSON text component
            // and expects Owner to be a UUID, not a player name.
            Matcher owner = Pattern.compile("Owner:\"?(\\w+)").matcher(nbt), name = Pattern.compile("CustomName:'?\"?([^\"',}]+)").matcher(nbt);
            if (owner.find() && e instanceof TamableAnimal pet) {
                ServerPlayer p = s.m_81377_().m_6846_().m_11255_(owner.group(1));
                if (p == null) throw error("No player was found");
                pet.m_7105_(true);
                pet.m_21816_(p.m_20148_());
            }
            if (name.find()) e.m_6593_(Component.m_237113_(name.group(1)));
            // x and z get 0.5 added to the floored block position even when no position is given.
            // In that case vanilla uses the source's exact position.
            e.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
            s.m_81372_().m_7967_(e);
            return "Summoned new " + type.m_20676_().getString();
        });
        add(dispatcher, "kill", (s, a) -> {
            Matcher m = Pattern.compile("@e\\[type=([\\w:]+)]").matcher(a[0]);
            // Unlike vanilla, there is no bare /kill that kills the source. Only an exact player
            // name or @e[type=...] with no other filters is read, where vanilla takes any entity
            // selector.
            ServerPlayer victim = s.m_81377_().m_6846_().m_11255_(a[0]);
            if (victim != null && victim.m_6469_(s.m_81372_().m_269111_().m_287172_(), Float.MAX_VALUE)) return "Killed " + victim.m_36316_().getName();
            if (!m.matches()) throw error("Usage: /kill @e[type=<entity>] | <player>");
            EntityType<?> type = entityType(m.group(1));
            int n = 0;
            for (Entity e : s.m_81372_().m_8583_()) {
                if (e.m_6095_() == type && e.m_6084_() && e.m_6469_(s.m_81372_().m_269111_().m_287172_(), Float.MAX_VALUE)) n++;
            }
            if (n == 0) throw error("No entity was found");
            return "Killed " + n + " " + type.m_20676_().getString() + "(s)";
        });
        Action spawnpoint = (s, a) -> {
            BlockPos at = a.length >= 3 ? pos(s, a, 0) : BlockPos.m_274446_(s.m_81371_());
            s.m_81375_().m_9158_(s.m_81372_().m_46472_(), at, 0f, true, false);
            return "Set spawn point to " + at.m_123344_() + " for " + s.m_81375_().m_36316_().getName();
        };
        add(dispatcher, "spawnpoint", spawnpoint);
        // This bare form has no permission check, unlike vanilla /spawnpoint. Neither form here
        // takes a target selector or an angle.
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("spawnpoint").executes(ctx -> run(ctx.getSource(), spawnpoint, ""))); // bare: where the player stands
        add(dispatcher, "fillbiome", (s, a) -> {
            need(a, 7, "/fillbiome <x1> <y1> <z1> <x2> <y2> <z2> <biome>");
            BlockPos from = pos(s, a, 0), to = pos(s, a, 3);
            ResourceLocation id = new ResourceLocation(a[6].contains(":") ? a[6] : "minecraft:" + a[6]);
            if (s.m_81372_().m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256952_).m_7745_(id) == null) throw error("Unknown biome '" + a[6] + "'");
            for (int x = Math.min(from.m_123341_(), to.m_123341_()); x <= Math.max(from.m_123341_(), to.m_123341_()); x++)
                for (int z = Math.min(from.m_123343_(), to.m_123343_()); z <= Math.max(from.m_123343_(), to.m_123343_()); z++) s.m_81372_().setBiome(x, z, id);
            return "Set the biome of the area to " + id;
        });
        add(dispatcher, "give", (s, a) -> {
            need(a, 2, "/give <player> <item> [<count>]");
            // Only @s or an exact player name is accepted. Vanilla /give takes any player selector
            // and item data, and it rejects a count below one; here "0" is accepted and "2.7"
            // gives 2.
            ServerPlayer p = a[0].equals("@s") ? s.m_81375_() : s.m_81377_().m_6846_().m_11255_(a[0]);
            if (p == null) throw error("No player was found");
            net.minecraft.world.item.Item item = item(a[1]);
            int count = a.length > 2 ? (int) number(a[2]) : 1;
            p.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(item, count));
            return "Gave " + count + " [" + item.name() + "] to " + p.m_36316_().getName();
        });
        add(dispatcher, "weather", (s, a) -> {
            need(a, 1, "/weather <clear|rain|thunder>");
            boolean rain = !a[0].equals("clear"), thunder = a[0].equals("thunder");
            if (rain && !thunder && !a[0].equals("rain")) throw error("Unknown weather: " + a[0]);
            for (ServerLevel level : s.m_81377_().m_129785_()) level.m_8606_(0, 6000, rain, thunder);
            return "Changed the weather to " + a[0];
        });
    }

    private static void add(CommandDispatcher<CommandSourceStack> dispatcher, String name, Action action) {
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal(name)
                .requires(s -> s.m_6761_(2))
                .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("args", StringArgumentType.greedyString())
                        .executes(ctx -> run(ctx.getSource(), action, StringArgumentType.getString(ctx, "args")))));
    }

    private static int run(CommandSourceStack source, Action action, String args) throws CommandSyntaxException {
        String done = action.run(source, args.trim().split("\\s+"));
        source.m_288197_(() -> Component.m_237113_(done), true);
        return 1;
    }

    private static void need(String[] args, int count, String usage) throws CommandSyntaxException {
        if (args.length < count) throw error("Usage: " + usage);
    }

    private static CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).create();
    }

    private static double number(String s) throws CommandSyntaxException {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw error("Expected a number, found '" + s + "'");
        }
    }

    private static double coord(String s, double base) throws CommandSyntaxException {
        return s.startsWith("~") ? base + (s.length() == 1 ? 0 : number(s.substring(1))) : number(s);
    }

    private static BlockPos pos(CommandSourceStack s, String[] a, int i) throws CommandSyntaxException {
        Vec3 at = s.m_81371_();
        return BlockPos.m_274561_(coord(a[i], Math.floor(at.f_82479_)), coord(a[i + 1], Math.floor(at.f_82480_)), coord(a[i + 2], Math.floor(at.f_82481_)));
    }

    /** A pet the host can summon tamed; the game's own entity types don't name it. */
    private static final EntityType<Cat> CAT = EntityType.Builder.<Cat>m_20704_(Cat::new, MobCategory.CREATURE).m_20712_("minecraft:cat");

    /** A horse the host can summon; the game's own entity types don't name it. */
    private static final EntityType<Horse> HORSE = EntityType.Builder.<Horse>m_20704_(Horse::new, MobCategory.CREATURE).m_20712_("minecraft:horse");

    /** A plain horse: it stands where it is put. */
    static final class Horse extends net.minecraft.world.entity.animal.horse.AbstractHorse {
        Horse(EntityType<Horse> type, net.minecraft.world.level.Level level) {
            super(type, level);
        }
    }

    /** A monster the host can summon, as the night would bring one; the game's own entity types don't name it. */
    private static final EntityType<Zombie> ZOMBIE = EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20712_("minecraft:zombie");

    /** A plain hostile mob: it stands where it is put and walks where it is sent. */
    static final class Zombie extends net.minecraft.world.entity.PathfinderMob implements net.minecraft.world.entity.monster.Enemy {
        Zombie(EntityType<Zombie> type, net.minecraft.world.level.Level level) {
            super(type, level);
        }
    }

    /** An entity type by its id: a registered one, one of EntityType's fields, the cat, the zombie or the horse. */
    private static EntityType<?> entityType(String id) throws CommandSyntaxException {
        String full = id.contains(":") ? id : "minecraft:" + id;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(full));
        if (type != null) return type;
        if (full.equals(CAT.getName())) return CAT;
        if (full.equals(ZOMBIE.getName())) return ZOMBIE;
        if (full.equals(HORSE.getName())) return HORSE;
        for (Field f : EntityType.class.getFields()) {
            try {
                if (Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof EntityType<?> t
                        && (t.getName().equals(full) || ("minecraft:" + t.getName()).equals(full))) return t;
            } catch (IllegalAccessException ignored) {
            }
        }
        throw error("Unknown entity type '" + id + "'");
    }

    /** An item by its name, as Items names it. */
    static net.minecraft.world.item.Item item(String id) throws CommandSyntaxException {
        String name = id.startsWith("minecraft:") ? id.substring(10) : id;
        for (Field f : net.minecraft.world.item.Items.class.getFields()) {
            try {
                if (f.get(null) instanceof net.minecraft.world.item.Item i && i.name().equals(name)) return i;
            } catch (IllegalAccessException ignored) {
            }
        }
        throw error("Unknown item '" + id + "'");
    }

    /** A block by its name, as Blocks names it. */
    static Block block(String id) throws CommandSyntaxException {
        String name = id.startsWith("minecraft:") ? id.substring(10) : id;
        for (Field f : Blocks.class.getFields()) {
            try {
                if (Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof Block b && b.name().equals(name)) return b;
            } catch (IllegalAccessException ignored) {
            }
        }
        throw error("Unknown block type '" + id + "'");
    }
}
