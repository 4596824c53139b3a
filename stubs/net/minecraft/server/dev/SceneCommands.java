// Stand-in for the vanilla commands that set a scene: /setblock, /fill, /tp, /time set, /weather, /place structure.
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

final class SceneCommands {
    private SceneCommands() {
    }

    interface Action {
        String run(CommandSourceStack source, String[] args) throws CommandSyntaxException;
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        add(dispatcher, "setblock", (s, a) -> {
            need(a, 4, "/setblock <x> <y> <z> <block>");
            BlockPos pos = pos(s, a, 0);
            s.m_81372_().m_46597_(pos, block(a[3]).m_49966_());
            return "Changed the block at " + pos;
        });
        add(dispatcher, "fill", (s, a) -> {
            need(a, 7, "/fill <x1> <y1> <z1> <x2> <y2> <z2> <block>");
            BlockPos from = pos(s, a, 0), to = pos(s, a, 3);
            Block block = block(a[6]);
            int n = 0;
            for (BlockPos p : BlockPos.m_121940_(from, to)) if (s.m_81372_().m_46597_(p, block.m_49966_())) n++;
            return "Successfully filled " + n + " block(s)";
        });
        add(dispatcher, "tp", (s, a) -> {
            need(a, 3, "/tp <x> <y> <z>");
            ServerPlayer player = s.m_81375_();
            Vec3 at = new Vec3(coord(a[0], player.m_20185_()), coord(a[1], player.m_20186_()), coord(a[2], player.m_20189_()));
            player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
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
            if (done == null) throw error("Unknown structure '" + a[1] + "'");
            return done;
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
                        .executes(ctx -> {
                            String done = action.run(ctx.getSource(), StringArgumentType.getString(ctx, "args").trim().split("\\s+"));
                            ctx.getSource().m_288197_(() -> Component.m_237113_(done), true);
                            return 1;
                        })));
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
