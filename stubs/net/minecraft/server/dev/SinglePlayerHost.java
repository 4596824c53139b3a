// Stand-in for the Minecraft client + integrated server: a single-player host that loads the mod as Forge would and reads what the player types.
package net.minecraft.server.dev;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Runs the integrated server and the client view together on the caller's own thread, unlike
 * Minecraft, whose integrated server runs on a thread of its own. So every command, tick and Forge
 * event that start, type, tick, waitSeconds and stop trigger completes before the call returns.
 */
public final class SinglePlayerHost {
    private static final String MOD_PACKAGE = "com.example.alexhorror";
    private static boolean modLoaded;
    private static final List<Class<?>> SUBSCRIBERS = new ArrayList<>();

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final net.minecraft.commands.Commands commands;
    /** The client's own commands (Forge's client commands). */
    private final net.minecraft.commands.Commands clientCommands = new net.minecraft.commands.Commands();
    private static ReportReceiver reportReceiver;

    private SinglePlayerHost(MinecraftServer server, ServerPlayer player, net.minecraft.commands.Commands commands) {
        this.server = server;
        this.player = player;
        this.commands = commands;
    }

    public static void main(String[] args) throws IOException {
        SinglePlayerHost host = start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.equals("quit") || line.equals("stop")) break;
            host.type(line);
        }
        host.stop();
        System.exit(0); // the web stand-ins' dispatcher threads would keep the JVM alive
    }

    /** Loads the mod (once a JVM, as a game keeps its mods between worlds), starts the server and logs the player in. */
    public static SinglePlayerHost start() {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        // the mod's log shows even where the logger in use is Maven's own, quieted by mvn -q
        System.setProperty("org.slf4j.simpleLogger.log.alexhorror", "info");
        System.setProperty("org.slf4j.simpleLogger.log.com.example.alexhorror", "info");
        Console.keepSystemOut();
        try {
            Console.logTo(FMLPaths.GAMEDIR.get());
        } catch (IOException e) {
            Console.print("host", "the game's log was not opened: " + e);
        }
        if (!modLoaded) {
            loadMod();
            modLoaded = true;
        } else {
            // config files edited since are read again, as Forge's config watcher would have
            net.minecraftforge.fml.ModLoadingContext.get().getConfigs().forEach(net.minecraftforge.fml.config.ModConfig::load);
        }
        Path world = FMLPaths.GAMEDIR.get().resolve("saves").resolve("world");
        MinecraftServer server = new MinecraftServer(world);
        OtherMods.addLevels(server);
        net.minecraftforge.server.ServerLifecycleHooks.setCurrentServer(server);
        com.assemblyai.dev.AssemblyAiServer.startIfUnset();
        if (Boolean.getBoolean("alexhorror.host.groq")) startGroq();
        post(new ServerAboutToStartEvent(server));
        net.minecraft.commands.Commands commands = new net.minecraft.commands.Commands();
        SceneCommands.register(commands.m_82094_());
        post(new RegisterCommandsEvent(commands.m_82094_()));
        post(new ServerStartedEvent(server));
        ServerLevel overworld = server.m_129783_();
        String profileId = System.getProperty("alexhorror.host.uuid", ""); // as the login service hands it out; else the offline id
        ServerPlayer player = new ServerPlayer(server, overworld, new GameProfile(profileId.isBlank()
                ? UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)) : UUID.fromString(profileId.trim()), "Dev"));
        player.setPermissionLevel(4);
        player.m_7678_(0.5, 65, 0.5, 0f, 0f);
        playerData(server, player, false);
        server.m_6846_().add(player);
        overworld.m_7967_(player);
        loadChunksAround(player);
        Console.print("host", "Dev joined the world at 0 65 0 in " + overworld.m_46472_().m_135782_());
        post(new PlayerEvent.PlayerLoggedInEvent(player));
        SinglePlayerHost host = new SinglePlayerHost(server, player, commands);
        host.joinClient();
        return host;
    }

    /** Loads the chunks around the player that are not loaded yet (ChunkEvent.Load, new only the first time a chunk is made). */
    static void loadChunksAround(ServerPlayer player) {
        for (int cx = (player.m_146903_() >> 4) - 2; cx <= (player.m_146903_() >> 4) + 2; cx++) {
            for (int cz = (player.m_146907_() >> 4) - 2; cz <= (player.m_146907_() >> 4) + 2; cz++) player.m_284548_().m_7726_().load(cx, cz);
        }
    }

    /** The client side of single player: the title screen, then its level and player, its commands, and the report receiver. */
    private void joinClient() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        mc.m_91152_(new net.minecraft.client.gui.screens.TitleScreen()); // the client starts on the title screen
        net.minecraft.client.multiplayer.ClientLevel clientLevel = new net.minecraft.client.multiplayer.ClientLevel(player.m_9236_().m_46472_());
        mc.f_91073_ = clientLevel;
        mc.f_91074_ = new net.minecraft.client.player.LocalPlayer(clientLevel, player.m_36316_());
        mc.f_91074_.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), 0f, 0f);
        clientLevel.m_7967_(mc.f_91074_);
        mc.m_91152_(null); // the world is loaded: no screen is open
        if (reportReceiver == null && System.getProperty("alexhorror.reportUrl") == null) {
            try {
                reportReceiver = ReportReceiver.start();
                System.setProperty("alexhorror.reportUrl", reportReceiver.url());
            } catch (IOException e) {
                Console.print("host", "report receiver did not start: " + e);
            }
        }
        post(new net.minecraftforge.client.event.RegisterClientCommandsEvent(clientCommands.m_82094_()));
    }

    private static GroqStandIn groq;

    /** -Dalexhorror.host.groq=true: the Groq stand-in answers the mod, with the key and address set unless already set. */
    private static void startGroq() {
        if (groq != null) return;
        String given = System.getProperty("alexhorror.groq.apiKey");
        String key = given == null || given.isBlank() ? "dev-groq-key" : given.trim();
        try {
            groq = GroqStandIn.start(key);
        } catch (IOException e) {
            Console.print("host", "Groq stand-in did not start: " + e);
            return;
        }
        if (given == null) System.setProperty("alexhorror.groq.apiKey", key);
        if (System.getProperty("alexhorror.groq.baseUrl") == null) System.setProperty("alexhorror.groq.baseUrl", groq.baseUrl());
        Console.print("host", "Groq stand-in at " + System.getProperty("alexhorror.groq.baseUrl") + " (key " + key + ")");
    }

    public static ReportReceiver reportReceiver() {
        return reportReceiver;
    }

    private static void loadMod() {
        Console.print("host", "loading mod alexhorror");
        List<Class<?>> classes = modClasses();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Mod.class)) {
                try {
                    c.getConstructor().newInstance();
                    Console.print("host", "constructed @Mod class " + c.getName());
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    Console.print("host", "could not construct " + c.getName() + ": " + e);
                }
            }
        }
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            // Subscribers for either side are registered here. Forge on a physical client
            // registers only those whose value includes Dist.CLIENT, and an empty value names both
            // sides by default.
            if (sub == null || !List.of(sub.value()).contains(Dist.CLIENT) && !List.of(sub.value()).contains(Dist.DEDICATED_SERVER)) continue;
            try {
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
                SUBSCRIBERS.add(c);
            } catch (RuntimeException | LinkageError e) {
                Console.print("host", "could not register " + c.getName() + ": " + e);
            }
        }
        Console.print("host", "registered " + SUBSCRIBERS.size() + " event subscribers");
        OtherMods.register();
        for (net.minecraftforge.registries.IForgeRegistry<?> registry : net.minecraftforge.registries.ForgeRegistries.all()) {
            modBus.post(new net.minecraftforge.registries.RegisterEvent(registry));
        }
        modBus.post(new net.minecraftforge.event.entity.EntityAttributeCreationEvent());
        modBus.post(new net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent());
        modBus.post(new net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent());
        modBus.post(new net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers());
        modBus.post(new net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent());
        de.maxhenkel.voicechat.plugins.PluginManager.instance().loadPlugins(classes);
    }

    /** The mod's classes, found in the class path's folders. */
    private static List<Class<?>> modClasses() {
        List<Class<?>> out = new ArrayList<>();
        String pkg = MOD_PACKAGE.replace('.', '/');
        ClassLoader loader = SinglePlayerHost.class.getClassLoader();
        try {
            for (java.net.URL url : java.util.Collections.list(loader.getResources(pkg))) {
                if (!url.getProtocol().equals("file")) continue;
                Path dir = Path.of(url.toURI());
                Path root = dir;
                for (int i = 0; i < pkg.split("/").length; i++) root = root.getParent();
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class")).sorted()::iterator) {
                        String name = root.relativize(f).toString().replace(java.io.File.separatorChar, '.');
                        name = name.substring(0, name.length() - ".class".length());
                        try {
                            out.add(Class.forName(name, false, loader));
                        } catch (ClassNotFoundException | LinkageError e) {
                            Console.print("host", "skipped " + name + ": " + e);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    public static boolean post(Event event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public ServerLevel level() {
        return player.m_284548_();
    }

    /** Takes one typed line: a /command, `tick N`, or chat. */
    public void type(String line) {
        if (line.isEmpty()) return;
        PlayerActions.stopDigging(line);
        if (line.startsWith("/") && clientCommands.m_82094_().getRoot().getChild(line.substring(1).split(" ")[0]) != null) {
            clientCommands.performPrefixedCommand(net.minecraft.commands.CommandSourceStack.forPlayer(player), line);
        } else if (line.startsWith("/")) {
            commands.performPrefixedCommand(net.minecraft.commands.CommandSourceStack.forPlayer(player), line);
        } else if (line.startsWith("voice ")) {
            de.maxhenkel.voicechat.plugins.PluginManager.instance().speak(player, line.substring(6));
        } else if (line.matches("tick \\d+")) {
            tick(Integer.parseInt(line.substring(5)));
        } else if (line.matches("wait \\d+(\\.\\d+)?")) {
            waitSeconds(Double.parseDouble(line.substring(5)));
        } else if (line.matches("join \\w+( -?[\\d.]+ -?[\\d.]+ -?[\\d.]+)?")) {
            String[] a = line.split(" ");
            join(a[1], a.length > 4 ? Double.parseDouble(a[2]) : 0.5, a.length > 4 ? Double.parseDouble(a[3]) : 65, a.length > 4 ? Double.parseDouble(a[4]) : 0.5);
        } else if (line.matches("leave \\w+")) {
            ServerPlayer other = server.m_6846_().m_11255_(line.substring(6));
            if (other != null && other != player) leave(other);
        } else if (line.equals("sleep")) {
            player.m_5802_(player.m_20183_()); // lies down where they stand: the night passes once they have slept 100 ticks
            tick(100);
        } else if (PlayerActions.run(player, line)) {
            return;
        } else {
            ServerChatEvent chat = new ServerChatEvent(player, line, Component.m_237113_(line));
            if (!post(chat)) {
                server.m_6846_().m_240416_(Component.m_237113_("<" + player.m_36316_().getName() + "> ").m_7220_(chat.getMessage()), false);
            }
        }
    }

    /** Advances the game by n ticks: server, level, player and client tick events around each server tick, and a client frame. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) tickQuietly();
        Console.print("host", "ticked " + n + " (game time " + level().m_46467_() + ", day time " + level().m_46468_() + ")");
    }

    private void tickQuietly() {
        post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        for (ServerLevel level : server.m_129785_()) post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
        server.tickServer();
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) PlayerActions.respawnIfDead(p);
        PlayerActions.keepDigging(player);
        PlayerActions.passNightIfSlept(player);
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            p.m_8119_();
            if (p.f_19864_) { // a push sets the motion the client then moves by (nothing moves it here)
                // Minecraft would send the player's new motion to the client at this point and
                // then clear the flag. This host only clears the flag and logs the motion.
                p.f_19864_ = false;
                Console.print("packet", "motion of " + p.m_6302_() + " set to " + p.m_20184_());
            }
            post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        }
        for (ServerLevel level : server.m_129785_()) post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
        post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        net.minecraft.client.Minecraft.m_91087_().f_91073_.m_104637_(level().m_46467_()); // the client's level keeps the server's game time
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        ClientFrame.render(player);
    }

    /** Lets real time pass at the game's pace, 20 ticks a second (for what the mod times by the clock). */
    public void waitSeconds(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        int ticks = 0;
        // Each pass sleeps a full 50 ms after its tick, so ticks that take time lengthen the
        // interval. Minecraft's server loop instead times ticks from the clock and runs them back
        // to back when behind. For example, one second with 10 ms ticks gives about 16 ticks here
        // rather than 20.
        while (System.nanoTime() < end) {
            tickQuietly();
            ticks++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        Console.print("host", "waited " + seconds + " s, " + ticks + " ticks (game time " + level().m_46467_() + ")");
    }

    /** Saves or loads the player's persistent data, kept in the world's playerdata folder between sessions. */
    private static void playerData(MinecraftServer server, ServerPlayer player, boolean save) {
        Path file = server.worldFolder().resolve("playerdata").resolve(player.m_20148_() + ".dat");
        try {
            if (save) {
                Files.createDirectories(file.getParent());
                net.minecraft.nbt.NbtIo.write(player.getPersistentData(), file);
            } else if (Files.exists(file)) {
                player.getPersistentData().m_128391_(net.minecraft.nbt.NbtIo.read(file));
            }
        } catch (IOException e) {
            Console.print("host", "player data of " + player.m_6302_() + " not " + (save ? "saved" : "read") + ": " + e);
        }
    }

    /** Another player logs in, at their own client elsewhere: their connection's lines are marked with their name. */
    public void join(String name, double x, double y, double z) {
        if (server.m_6846_().m_11255_(name) != null) return;
        ServerPlayer other = new ServerPlayer(server, server.m_129783_(), new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        other.f_8906_ = new net.minecraft.server.network.ServerGamePacketListenerImpl(other, true);
        other.m_7678_(x, y, z, 0f, 0f);
        playerData(server, other, false);
        server.m_6846_().m_240416_(Component.m_237113_(name + " joined the game").m_130940_(net.minecraft.ChatFormatting.YELLOW), false);
        server.m_6846_().add(other);
        other.m_284548_().m_7967_(other);
        post(new PlayerEvent.PlayerLoggedInEvent(other));
    }

    /** Another player logs out: their data is saved and they leave the world. */
    public void leave(ServerPlayer other) {
        post(new PlayerEvent.PlayerLoggedOutEvent(other));
        playerData(server, other, true);
        other.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        server.m_6846_().remove(other);
        server.m_6846_().m_240416_(Component.m_237113_(other.m_36316_().getName() + " left the game").m_130940_(net.minecraft.ChatFormatting.YELLOW), false);
    }

    /** Leaves the world: the client logs out, the player logs out and the server saves and stops. */
    public void stop() {
        post(new net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut(net.minecraft.client.Minecraft.m_91087_().f_91074_));
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) if (p != player) leave(p);
        post(new ServerStoppingEvent(server));
        post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerData(server, player, true);
        server.m_6846_().remove(player);
        server.saveAll();
        post(new ServerStoppedEvent(server));
        net.minecraftforge.server.ServerLifecycleHooks.setCurrentServer(null);
        Console.print("host", "server stopped");
    }
}
