// Stand-in for the player's hands and eyes in the client: typed lines that mine, place, use, look, sleep and attack.
package net.minecraft.server.dev;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

final class PlayerActions {
    private PlayerActions() {
    }

    /** Runs one action line; false when the line is no action. */
    static boolean run(ServerPlayer player, String line) {
        String c = "(~-?\\d*|-?\\d+)", xyz = c + " " + c + " " + c;
        if (!line.matches("(mine|use) " + xyz + "|place " + xyz + " \\S+|look -?[\\d.]+( -?[\\d.]+)?|close|attack|interact|sprint (on|off)")) return false;
        String[] a = line.trim().split("\\s+");
        ServerLevel level = player.m_284548_();
        try {
            switch (a[0]) {
                case "mine" -> {
                    BlockPos pos = pos(player, a, 1);
                    BlockState state = level.m_8055_(pos);
                    if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) {
                        Console.print("host", "breaking " + state.m_60734_() + " at " + pos + " was stopped");
                    } else {
                        // Unlike the game, the block goes at once whatever its hardness, and
                        // removeBlock with false drops nothing, where a survival player would get
                        // its drops.
                        level.m_7471_(pos, false);
                    }
                    digging = true;
                }
                case "place" -> {
                    BlockPos pos = pos(player, a, 1);
                    BlockSnapshot snapshot = new BlockSnapshot(level, pos, level.m_8055_(pos), null);
                    level.m_46597_(pos, SceneCommands.block(a[4]).m_49966_());
                    if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, player))) level.m_46597_(pos, snapshot.getReplacedBlock());
                }
                case "use" -> {
                    BlockPos pos = pos(player, a, 1);
                    if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos))) {
                        return true;
                    } else if (level.m_8055_(pos).m_60734_() instanceof net.minecraft.world.level.block.BedBlock) {
                        // The game also refuses sleep with monsters nearby or the bed out of
                        // reach; neither is checked here.
                        lieDown(player, pos);
                    } else if (level.m_7702_(pos) instanceof MenuProvider menu) {
                        player.m_5893_(menu);
                        Console.print("host", "opened " + level.m_8055_(pos).m_60734_() + " at " + pos);
                    }
                }
                case "close" -> player.m_6915_();
                case "sprint" -> player.m_6858_(a[1].equals("on"));
                case "look" -> {
                    player.m_146922_(Float.parseFloat(a[1]));
                    player.m_146926_(a.length > 2 ? Float.parseFloat(a[2]) : 0f);
                    Console.print("host", "Dev looks " + player.m_6350_().m_122433_() + " (yaw " + a[1] + ")");
                }
                case "attack", "interact" -> {
                    Entity target = nearest(player);
                    if (target == null) {
                        Console.print("host", "nothing within reach");
                    } else if (a[0].equals("attack")) {
                        player.m_5706_(target);
                    } else {
                        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
                    }
                }
                default -> {
                    return false;
                }
            }
        } catch (CommandSyntaxException | RuntimeException e) {
            Console.print("host", "cannot " + line + ": " + e.getMessage());
        }
        return true;
    }

    /** A bed used at night (or in a thunderstorm): the player lies down in it and it becomes their respawn point. */
    private static void lieDown(ServerPlayer player, BlockPos bed) {
        if (player.m_284548_().m_46461_() && !player.m_284548_().m_46470_()) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("You can sleep only at night or during thunderstorms"), true);
            return;
        }
        player.m_9158_(player.m_284548_().m_46472_(), bed, player.m_146908_(), false, true);
        player.m_5802_(bed);
        Console.print("host", "Dev lies down in the bed at " + bed.m_123344_());
    }

    /** Whether the player holds the attack key down, digging on after a `mine` until they do something else. */
    private static boolean digging;

    /** A typed line other than mining on or letting time pass lets go of the attack key. */
    static void stopDigging(String line) {
        if (!line.matches("mine .*|tick \\d+|wait .*")) digging = false;
    }

    /** Each tick: a player digging swings the main hand, as the game's client does all the while a block is being broken. */
    static void keepDigging(ServerPlayer player) {
        if (digging && player.m_6084_()) player.m_6674_(InteractionHand.MAIN_HAND);
    }

    private static int sleepTicks;

    /** Each tick: once the player has slept 100 ticks the night passes and they wake up. */
    static void passNightIfSlept(ServerPlayer player) {
        sleepTicks = player.m_5803_() ? sleepTicks + 1 : 0;
        if (sleepTicks < 100) return;
        sleepTicks = 0;
        for (ServerLevel l : player.m_20194_().m_129785_()) l.m_8615_((l.m_46468_() / 24000L + 1) * 24000L);
        Console.print("host", "Dev slept through the night");
        player.m_6145_(false, true);
    }

    /** Brings a dead player back at the world spawn, as the respawn button does. */
    static void respawnIfDead(ServerPlayer player) {
        if (player.m_21223_() > 0f) return;
        // The game respawns at a bed or spawn point when one is set; this stub always uses 0.5 65
        // 0.5 in the overworld, even after lieDown set one.
        player.m_21153_(player.m_21233_());
        player.m_8999_(player.m_20194_().m_129783_(), 0.5, 65, 0.5, 0f, 0f); // back in the overworld, from any dimension
        Console.print("host", player.m_36316_().getName() + " respawned at 0 65 0");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
    }

    private static Entity nearest(ServerPlayer player) {
        Entity best = null;
        for (Entity e : player.m_9236_().m_6249_(player, player.m_20191_().m_82400_(4.0), Entity::m_6084_)) {
            if (best == null || e.m_20280_(player) < best.m_20280_(player)) best = e;
        }
        return best;
    }

    private static BlockPos pos(ServerPlayer player, String[] a, int i) {
        BlockPos at = player.m_20183_();
        return new BlockPos(coord(a[i], at.m_123341_()), coord(a[i + 1], at.m_123342_()), coord(a[i + 2], at.m_123343_()));
    }

    private static int coord(String s, int base) {
        return s.startsWith("~") ? base + (s.length() == 1 ? 0 : Integer.parseInt(s.substring(1))) : Integer.parseInt(s);
    }
}
