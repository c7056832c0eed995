// Stand-in for the Fabric server that hosts the mod: it starts the `main` entrypoints named in
// fabric.mod.json, fires the events the game would, ticks 20 times a second and reads console lines.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

public class StandInServer {
    private static final long TICK_NANOS = 50_000_000L;

    public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    public final MinecraftServer server = new MinecraftServer();
    private final Map<String, class_1937> worlds = Map.of(
            "overworld", new class_1937(class_1937.field_25179),
            "the_nether", new class_1937(class_1937.field_25180),
            "the_end", new class_1937(class_1937.field_25181));
    private final Consumer<String> console;

    public StandInServer(Consumer<String> console) { this.console = console; }

    public static void main(String[] args) throws Exception {
        StandInServer host = new StandInServer(System.out::println);
        host.start();
        Queue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception e) {
                System.err.println("Console closed: " + e.getMessage());
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        // Console lines run on this thread between ticks, as on the game's server thread.
        for (long next = System.nanoTime(); host.tick(input); ) {
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        }
        System.exit(0);
    }

    /** Loads the mod, registers its commands, then starts the server. */
    public void start() throws Exception {
        try (Reader json = new InputStreamReader(Objects.requireNonNull(
                getClass().getResourceAsStream("/fabric.mod.json"), "fabric.mod.json is not on the classpath"), StandardCharsets.UTF_8)) {
            for (JsonElement entry : JsonParser.parseReader(json).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157(), class_2170.class_5364.DEDICATED);
        // Only SERVER_STARTED fires here; Fabric's real server fires SERVER_STARTING before it, so
        // a handler registered on that event never runs under this stub.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        console.accept("Server started; type join, leave, move, a command, or stop");
    }

    /** One tick: the waiting console lines, then the tick event, timed. False once stop has run. */
    public boolean tick(Queue<String> input) {
        long start = System.nanoTime();
        for (String line; (line = input.poll()) != null; ) {
            if (!runConsoleLine(line)) return false;
        }
        // Only the start-of-tick event fires; Fabric's real server also fires END_SERVER_TICK
        // after each tick's work, which this stub never fires.
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
        server.recordTick(System.nanoTime() - start);
        return true;
    }

    private boolean runConsoleLine(String line) {
        String[] words = line.trim().split("\\s+");
        class_3222 player = words.length > 1 ? findPlayer(words[1]) : null;
        switch (words[0]) {
            case "" -> { }
            case "stop" -> {
                // Stopping fires only SERVER_STOPPING; the real server goes on to fire
                // SERVER_STOPPED once shutdown completes, which never happens here.
                ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
                console.accept("Server stopped");
                return false;
            }
            case "join" -> {
                if (words.length != 2) console.accept("Usage: join <name>");
                else if (player != null) console.accept(words[1] + " is already online");
                else {
                    player = new class_3222(words[1], worlds.get("overworld"));
                    server.method_3760().method_14571().add(player);
                    // The stand-in's players have no packet channel; the mod does not use it.
                    ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, null, server);
                }
            }
            case "leave" -> {
                if (words.length != 2) console.accept("Usage: leave <name>");
                else if (player == null) console.accept(words[1] + " is not online");
                else {
                    ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
                    server.method_3760().method_14571().remove(player);
                }
            }
            case "move" -> {
                if (words.length != 5 && words.length != 6) console.accept("Usage: move <name> <x> <y> <z> [world]");
                else if (player == null) console.accept(words[1] + " is not online");
                else if (words.length == 6 && !worlds.containsKey(words[5])) console.accept("Worlds: overworld, the_nether, the_end");
                else {
                    try {
                        player.setPosition(words.length == 6 ? worlds.get(words[5]) : player.method_37908(), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                    } catch (NumberFormatException e) {
                        console.accept("Not a number: " + e.getMessage());
                    }
                }
            }
            default -> {
                try {
                    dispatcher.execute(line, new class_2168(4, console));
                } catch (CommandSyntaxException e) {
                    console.accept(e.getMessage());
                }
            }
        }
        return true;
    }

    private class_3222 findPlayer(String name) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.method_5477().getString().equals(name)) return player;
        }
        return null;
    }
}
