/*
 * Collects server metrics on a background timer, keeps them as a rolling 24-hour history, tracks
 * each player's playtime, online periods and AFK state, and exposes it all through commands, JSON
 * strings and a generated HTML dashboard. onInitialize loads the config and saved history,
 * registers the commands and hooks server start and stop. The start hook stores the server, loads
 * player data, optionally opens the HTTP server, starts the sampler and registers the join,
 * disconnect and tick listeners. All state is static and is shared by the server thread, the
 * sampler thread and the HTTP threads, so the collections are concurrent ones. The stop hook
 * closes open sessions, writes both data files and shuts the threads down.
 */
package de.solvora.servermonitor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.CommandDispatcher;
import com.sun.management.OperatingSystemMXBean;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Apart from onInitialize and registerCommands, every member is static, so the lambdas registered
 * in onInitialize reach the shared state from whichever thread fires them.
 */
public class ServerMonitorMod implements ModInitializer {

    /**
     * One pretty-printing Gson instance serves every GSON.toJson call, so saved files, API strings
     * and the constants embedded in the page are all indented multi-line JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * All three data files sit in a servermonitor folder under the loader's config directory; each
     * save method creates the folder first, so a fresh install needs no manual setup.
     */
    private static final Path MOD_DATA_DIR = FabricLoader.getInstance().getConfigDir().resolve("servermonitor");
    private static final Path CONFIG_PATH = MOD_DATA_DIR.resolve("servermonitor.json");
    private static final Path PLAYER_DATA_PATH = MOD_DATA_DIR.resolve("playerdata.json");
    private static final Path STATS_PATH = MOD_DATA_DIR.resolve("stats.json");

    /**
     * Public and mutable; every path through loadConfig leaves a non-null value here, and edits
     * reach disk only through saveConfig, called directly or via saveConfigPublic.
     */
    public static Config config;
    /**
     * Stays null when the web server is disabled; the stop hook checks for null before stopping it
     * and resets it afterwards.
     */
    private static HttpServer httpServer;
    /**
     * Assigned in the start hook; until then the tick listener, the sampler and
     * getServerPlayersJson return early on null.
     */
    private static MinecraftServer minecraftServer;
    private static ScheduledExecutorService scheduler;
    /**
     * Wall-clock milliseconds at server start; uptime everywhere is (now - serverStartTime) /
     * 1000, truncated to whole seconds.
     */
    private static long serverStartTime;
    /**
     * Keyed by the name string taken from method_5477().getString(), created lazily with
     * computeIfAbsent wherever a name is first seen, and written whole to playerdata.json; the
     * tick listener, sampler, connection events and JSON getters all touch it.
     */
    private static Map<String, PlayerData> playerData = new ConcurrentHashMap<>();
    /**
     * A key is present exactly while a session is open: put on join, removed on leave and cleared
     * on stop. The value is the join time in milliseconds, and the sampler treats presence as
     * online when deciding AFK.
     */
    private static Map<String, Long> currentJoinTimes = new ConcurrentHashMap<>();
    /**
     * Last seen coordinates as a three-element array; the tick listener stores a new array instead
     * of mutating the old one, so a reader on another thread never sees a half-updated triple.
     */
    private static Map<String, double[]> lastPositions = new ConcurrentHashMap<>();
    /**
     * Date of the last daily playtime rollover, mirrored into config.lastDay so the rollover state
     * survives restarts.
     */
    private static LocalDate lastDay;
    /**
     * Snapshots in time order, oldest at the head and newest at the tail; the sampler appends and
     * trims the head, so readers use peekLast for current values.
     */
    private static final Deque<ServerSnapshot> historicalData = new ConcurrentLinkedDeque<>();
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, small enough that the int arithmetic does not overflow
     * before widening to long.
     */
    private static final long HISTORY_DURATION_MS = 24 * 60 * 60 * 1000;
    /**
     * Both save timestamps start at 0, so the first sampler run already passes the five-minute
     * check and writes both files immediately.
     */
    private static long lastPlayerDataSave = 0;
    private static long lastStatsSave = 0;

    /**
     * Maps a session token to its expiry time in milliseconds; held only in memory, so every
     * session ends when the process exits.
     */
    private static final Map<String, Long> adminSessions = new ConcurrentHashMap<>();
    /**
     * Same 24-hour span as the history window, used as a sliding expiry renewed on every
     * successful check.
     */
    private static final long ADMIN_SESSION_MS = 24 * 60 * 60 * 1000;

    /**
     * Runs once when the mod loads, before any server exists, so it only loads files and registers
     * callbacks; everything that needs the server waits for SERVER_STARTED.
     */
    @Override
    public void onInitialize() {
        // Must come first because the start hook, the sampler period and the command replies all
        // read config.
        loadConfig();
        // Loading history here means snapshots from a previous run, if under 24 hours old, are on
        // hand before the first new sample.
        loadStats();

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                registerCommands(dispatcher));

        // Order matters: the server reference and start time are set before anything reads them,
        // player data is loaded before the join listener and the sampler's AFK pass can touch the
        // map, and the web server is up before the first snapshot exists.
        ServerLifecycleEvents.SERVER_STARTED.register((server) -> {
            minecraftServer = server;
            serverStartTime = System.currentTimeMillis();
            loadPlayerData();
            // With the web server disabled, the sampler and player tracking still run, so the
            // commands keep working.
            if (config.enableWebServer) startWebServer();
            startDataScheduler();
            registerPlayerEvents();

            // Runs at the start of every server tick on the server thread. A player counts as
            // moving when any coordinate differs from the stored triple, or when none is stored
            // yet, so the first tick after a join always refreshes lastMovementTime.
            ServerTickEvents.START_SERVER_TICK.register(tickServer -> {
                if (minecraftServer == null) return;
                for (class_3222 player : minecraftServer.method_3760().method_14571()) {
                    String playerName = player.method_5477().getString();
                    double[] currentPos = {player.method_23317(), player.method_23318(), player.method_23321()};
                    double[] lastPos = lastPositions.get(playerName);

                    // Exact double comparison: even a change in the last decimal place resets the
                    // AFK timer.
                    if (lastPos == null || currentPos[0] != lastPos[0] || currentPos[1] != lastPos[1] || currentPos[2] != lastPos[2]) {
                        PlayerData data = playerData.computeIfAbsent(playerName, k -> new PlayerData());

                        // Only the change from AFK back to active is logged; the sampler sets
                        // isAfk to true without logging.
                        if (data.isAfk) {
                            System.out.println("[ServerMonitor] Player " + playerName + " is no longer AFK");
                        }
                        data.lastMovementTime = System.currentTimeMillis();
                        data.isAfk = false;
                        // Storing the position only on change keeps the same array in place while
                        // the player stands still.
                        lastPositions.put(playerName, currentPos);
                    }
                }
            });
        });

        // Each open session is closed with one shared stop time so its playtime is counted before
        // the file is written. ConcurrentHashMap iteration tolerates handlePlayerLeave removing
        // the current entry, and the clear afterwards drops anything added meanwhile.
        ServerLifecycleEvents.SERVER_STOPPING.register((server) -> {
            long stopTime = System.currentTimeMillis();
            for (Map.Entry<String, Long> entry : currentJoinTimes.entrySet()) {
                handlePlayerLeave(entry.getKey(), stopTime);
            }
            currentJoinTimes.clear();
            // Saving after the loop is what persists the sessions just closed; saving first would
            // lose them.
            savePlayerData();
            saveStats();
            if (httpServer != null) {
                // stop(0) returns without waiting for in-flight exchanges; the cast relies on
                // startWebServer having set a fixed thread pool, and shutting it down lets its
                // worker threads end.
                httpServer.stop(0);
                ((ExecutorService) httpServer.getExecutor()).shutdown();
                httpServer = null;
            }
            // shutdown lets a sampler run already in progress finish but schedules no further
            // runs.
            if (scheduler != null && !scheduler.isShutdown()) scheduler.shutdown();
        });
    }

    /**
     * Builds two command trees gated by source.method_9259(2): servermonitor with six subcommands,
     * and serverstats on its own. overview, cpu and ram read the newest snapshot, so they lag by
     * up to one sampler period, while tps, uptime and players read the server directly. Handlers
     * return 1 when they replied with data and 0 when no snapshot exists yet.
     */
    @SuppressWarnings("unchecked")
    private void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
                class_2170.method_9247("servermonitor")
                        .requires(source -> source.method_9259(2))
                        .then(class_2170.method_9247("overview").executes(context -> {
                            // peekLast returns null on an empty deque, so the null check also
                            // covers the deque being emptied between the two calls.
                            ServerSnapshot latest = historicalData.isEmpty() ? null : historicalData.peekLast();
                            if (latest == null) {
                                // Reached when the command runs before the sampler has stored a
                                // snapshot; this text is fixed English, unlike the localized
                                // replies.
                                context.getSource().method_9226(() -> class_2561.method_43470("No data available."), false);
                                return 0;
                            }
                            long uptimeSeconds = (System.currentTimeMillis() - serverStartTime) / 1000;
                            // Example: 93,784 seconds gives 1 day with 7,384 left, 7,384 / 3600 =
                            // 2 hours, and 93,784 % 3600 = 184, 184 / 60 = 3 minutes, so "1d 2h
                            // 3m"; leftover seconds are dropped.
                            long days = uptimeSeconds / 86400;
                            long hours = (uptimeSeconds % 86400) / 3600;
                            long minutes = (uptimeSeconds % 3600) / 60;
                            String uptime = String.format("%dd %dh %dm", days, hours, minutes);
                            // Ask for placeholders replaced with the parameters
                            String message = Localization.getFormatted(
                                    "command.overview",
                                    latest.tps,
                                    latest.cpuLoad,
                                    (int) (latest.ramUsed / 1048576),
                                    (int) (latest.ramMax / 1048576),
                                    uptime,
                                    latest.players,
                                    latest.maxPlayers
                            );
                            // The localized overview text may span several lines, and each line
                            // goes out as its own message. The RAM values passed above were
                            // divided by 1,048,576 into whole mebibytes, so 3,221,225,472 bytes
                            // shows as 3072.
                            for (String line : message.split("\n")) {
                                context.getSource().method_9226(() -> class_2561.method_43470(line), false);
                            }
                            return 1;
                        }))
                        .then(class_2170.method_9247("tps").executes(context -> {
                            // Live value, independent of the sampler, so it answers even before
                            // the first snapshot.
                            double tps = getTPS(minecraftServer);
                            context.getSource().method_9226(() -> class_2561.method_43470(Localization.getFormatted("command.tps", tps)), false);
                            return 1;
                        }))
                        .then(class_2170.method_9247("cpu").executes(context -> {
                            ServerSnapshot latest = historicalData.isEmpty() ? null : historicalData.peekLast();
                            if (latest == null) {
                                context.getSource().method_9226(() -> class_2561.method_43470("No data available."), false);
                                return 0;
                            }
                            context.getSource().method_9226(() -> class_2561.method_43470(Localization.getFormatted("command.cpu", latest.cpuLoad)), false);
                            return 1;
                        }))
                        .then(class_2170.method_9247("ram").executes(context -> {
                            ServerSnapshot latest = historicalData.isEmpty() ? null : historicalData.peekLast();
                            if (latest == null) {
                                context.getSource().method_9226(() -> class_2561.method_43470("No data available."), false);
                                return 0;
                            }
                            // Integer division truncates: 1,610,612,735 bytes is 1535.99 MiB and
                            // shows as 1535.
                            context.getSource().method_9226(() -> class_2561.method_43470(Localization.getFormatted("command.ram", (int) (latest.ramUsed / 1048576), (int) (latest.ramMax / 1048576))), false);
                            return 1;
                        }))
                        .then(class_2170.method_9247("uptime").executes(context -> {
                            // Same breakdown as in overview, but computed without a snapshot, so
                            // it answers even before the first sample.
                            long uptimeSeconds = (System.currentTimeMillis() - serverStartTime) / 1000;
                            long days = uptimeSeconds / 86400;
                            long hours = (uptimeSeconds % 86400) / 3600;
                            long minutes = (uptimeSeconds % 3600) / 60;
                            String uptime = String.format("%dd %dh %dm", days, hours, minutes);
                            context.getSource().method_9226(() -> class_2561.method_43470(Localization.getFormatted("command.uptime", uptime)), false);
                            return 1;
                        }))
                        .then(class_2170.method_9247("players").executes(context -> {
                            // Read live from the server rather than from the snapshot, so this can
                            // differ from overview by up to one sampler period.
                            int online = minecraftServer.method_3788();
                            int max = minecraftServer.method_3802();
                            context.getSource().method_9226(() -> class_2561.method_43470(Localization.getFormatted("command.players", online, max)), false);
                            return 1;
                        }))
        );

        dispatcher.register(
                class_2170.method_9247("serverstats")
                        .requires(source -> source.method_9259(2))
                        .executes(context -> {
                            // Replies only with a localized message built from config.webPort; it
                            // answers the same way whether or not the web server was started.
                            context.getSource().method_9226(() -> class_2561.method_43470(Localization.getFormatted("command.feedback", config.webPort)), false);
                            return 1;
                        })
        );
    }

    /**
     * Converts avgTickTime, read from method_54832, into 1000 / avgTickTime capped at 20. Example:
     * 40 gives 25, capped to 20; 80 gives 12.5. A value of 0 or less yields 20 instead of dividing
     * by zero.
     */
    private static double getTPS(MinecraftServer server) {
        double avgTickTime = server.method_54832();
        return avgTickTime > 0 ? Math.min(1000.0 / avgTickTime, 20.0) : 20.0;
    }

    /**
     * If the walk cannot be opened or fails part way, the exception is swallowed and 0 is returned.
     */
    private static long getFolderSize(Path path) {
        // Sums the lengths of every regular file in the tree; directories add nothing. The total
        // is assigned only after the whole stream finishes, and try-with-resources closes the
        // walk's open directory handles either way.
        long size = 0;
        try (Stream<Path> walk = Files.walk(path)) {
            size = walk.filter(p -> p.toFile().isFile())
                    .mapToLong(p -> p.toFile().length())
                    .sum();
        } catch (IOException | UncheckedIOException e) {
            // fehlerhafte Verzeichnisse einfach ignorieren
        }
        return size;
    }

    /**
     * A single thread means runs never overlap, so the save timestamps need no locking between
     * runs. scheduleAtFixedRate starts at once and repeats every config.updateIntervalSeconds,
     * which must be positive or scheduling throws IllegalArgumentException. The body sits in
     * try/catch because an exception escaping a periodic task cancels all its later runs.
     */
    private static void startDataScheduler() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(() -> {
            if (minecraftServer == null) return;
            try {
                OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
                // getSystemCpuLoad reports whole-machine load as 0 to 1, so 0.375 becomes 37.5
                // percent; a negative result means unavailable and NaN can occur, and both are
                // stored as 0.
                double cpuLoad = osBean.getSystemCpuLoad() * 100.0;

                if (Double.isNaN(cpuLoad) || cpuLoad < 0) {
                    cpuLoad = 0.0;
                }

                // ---- Disk-Monitoring ----
                long usedDisk = getFolderSize(Paths.get("."));
                // usedDisk is the size of the working directory tree. With maxDiskSizeGB set, the
                // total is that cap in bytes, for example 50 × 1024³ = 53,687,091,200; the L
                // suffixes keep the product in long arithmetic, where int would overflow past
                // about 2 GiB.
                long totalDisk;
                if (config.maxDiskSizeGB > 0) {
                    totalDisk = config.maxDiskSizeGB * 1024L * 1024L * 1024L;
                } else {
                    // freier Platz + genutzter Platz = aktuelle Gesamtkapazität
                    File root = new File(".");
                    long freeDisk = root.getUsableSpace();
                    // Example: 12 GiB used by the tree plus 88 GiB usable on its volume gives a
                    // 100 GiB total, so the storage card shows the tree's share of what it could
                    // grow into.
                    totalDisk = usedDisk + freeDisk;
                }

                // Arguments follow ServerSnapshot's constructor order; the dashboard script reads
                // the stored values by names such as tps, avgTickTime, ramUsed, ramMax, cpuLoad,
                // cpuCores, players, maxPlayers, uptimeSeconds, diskUsed and diskTotal. Used RAM
                // is the JVM heap's committed size minus its free part.
                long uptimeSeconds = (System.currentTimeMillis() - serverStartTime) / 1000;
                ServerSnapshot snapshot = new ServerSnapshot(
                        System.currentTimeMillis(),
                        getTPS(minecraftServer),
                        minecraftServer.method_54832(),
                        Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory(),
                        Runtime.getRuntime().maxMemory(),
                        cpuLoad,
                        Runtime.getRuntime().availableProcessors(),
                        minecraftServer.method_3788(),
                        minecraftServer.method_3802(),
                        uptimeSeconds,
                        usedDisk,
                        totalDisk
                );
                // Appended at the tail with the current time, which keeps the deque ordered by
                // timestamp so the trim below can stop at the first entry inside the window.
                historicalData.add(snapshot);

                long cutoff = System.currentTimeMillis() - HISTORY_DURATION_MS;
                while (!historicalData.isEmpty() && historicalData.peek().timestamp < cutoff) {
                    historicalData.poll();
                }

                long now = System.currentTimeMillis();
                for (Map.Entry<String, PlayerData> entry : playerData.entrySet()) {
                    String playerName = entry.getKey();
                    PlayerData data = entry.getValue();
                    if (currentJoinTimes.containsKey(playerName)) {
                        // Example: with afkTimeoutMinutes 5 the threshold is 300,000 ms, so a
                        // player last moving 301 seconds ago turns AFK on this run. Since the
                        // check runs once per period, the flag can lag the timeout by up to one
                        // update interval.
                        boolean shouldBeAfk = (now - data.lastMovementTime) > (config.afkTimeoutMinutes * 60 * 1000L);
                        if (shouldBeAfk != data.isAfk) {
                            data.isAfk = shouldBeAfk;
                        }
                    } else {
                        // Entries for offline players are forced back to false, so a flag set
                        // before a disconnect is not carried into later output or the saved file.
                        data.isAfk = false;
                    }
                }

                // A save happens on the first run after more than 300,000 ms (five minutes); with
                // a 60-second period that is roughly the run at 360 seconds, because the run at
                // about 300 seconds fails the strict comparison.
                if (System.currentTimeMillis() - lastPlayerDataSave > 300000) {
                    savePlayerData();
                    lastPlayerDataSave = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - lastStatsSave > 300000) {
                    saveStats();
                    lastStatsSave = System.currentTimeMillis();
                }
            } catch (Exception e) {
                // Only the message is logged; the exception stops here, so the next run still
                // happens.
                System.err.println("Error capturing server stats: " + e.getMessage());
            }
        }, 0, config.updateIntervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * static synchronized shares the class lock with savePlayerData, so the sampler and the stop
     * hook never run these two writers at the same moment. Trimming before writing keeps the file
     * within the 24-hour window even if no sample ran for a while.
     */
    private static synchronized void saveStats() {
        try {
            Files.createDirectories(STATS_PATH.getParent());
            // Keep only a cleaned version
            long cutoff = System.currentTimeMillis() - HISTORY_DURATION_MS;
            while (!historicalData.isEmpty() && historicalData.peek().timestamp < cutoff) {
                historicalData.poll();
            }
            // Write deque to JSON
            try (Writer writer = Files.newBufferedWriter(STATS_PATH)) {
                // Gson walks the live deque; ConcurrentLinkedDeque iteration is weakly consistent,
                // so a snapshot appended during the write may or may not appear in the file.
                GSON.toJson(historicalData, writer);
            }
        } catch (Exception e) {
            System.err.println("Error saving stats data: " + e.getMessage());
        }
    }

    /**
     * Runs once at initialization. Snapshots older than 24 hours are dropped before appending, so
     * a file left from a long downtime adds nothing. A missing file is normal; a corrupt one is
     * logged and the history starts empty until the next save rewrites it.
     */
    private static void loadStats() {
        try {
            if (Files.exists(STATS_PATH)) {
                try (Reader reader = Files.newBufferedReader(STATS_PATH)) {
                    Type type = new TypeToken<Deque<ServerSnapshot>>() {}.getType();
                    Deque<ServerSnapshot> loaded = GSON.fromJson(reader, type);
                    if (loaded != null) {
                        // Only keep snapshots within the history window
                        long cutoff = System.currentTimeMillis() - HISTORY_DURATION_MS;
                        loaded.removeIf(s -> s.timestamp < cutoff);
                        historicalData.addAll(loaded);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Error loading stats data: " + e.getMessage());
        }
    }

    /**
     * Whether or not the file existed, the resulting config is written back, so fields with values
     * appear in the file after the first start. The legacy dashboardLayout becomes publicLayout
     * only when publicLayout is empty and is then set to null; Gson omits null fields by default,
     * so the old key disappears from the saved file.
     */
    private static void loadConfig() {
        try {
            if (Files.exists(CONFIG_PATH)) {
                try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                    config = GSON.fromJson(reader, Config.class);
                }
                if (config == null) config = new Config();
                // Compatibility handling: convert old layout to new public+admin
                if (config.dashboardLayout != null && !config.dashboardLayout.isEmpty()) {
                    if (config.publicLayout == null || config.publicLayout.isEmpty()) {
                        config.publicLayout = config.dashboardLayout;
                    }
                    // Ensure dashboardLayout is null to avoid repeated conversions
                    config.dashboardLayout = null;
                }
                if (config.adminLayout == null) {
                    // Default admin layout of twelve widget ids; ids ending in "Chart" become
                    // chart windows in the page's renderLayout, the rest become stat cards.
                    config.adminLayout = Arrays.asList("tps","ram","cpu","storage","players","uptime","tpsChart","ramChart","cpuChart","playersChart","storageChart","uptimeChart");
                }
                // A missing or unparsable date falls back to yesterday, which makes the first join
                // after startup perform the daily playtime rollover.
                if (config.lastDay != null && !config.lastDay.isEmpty()) {
                    try {
                        lastDay = LocalDate.parse(config.lastDay);
                    } catch (Exception e) {
                        lastDay = LocalDate.now(ZoneId.systemDefault()).minusDays(1);
                        config.lastDay = lastDay.toString();
                    }
                } else {
                    lastDay = LocalDate.now(ZoneId.systemDefault()).minusDays(1);
                    config.lastDay = lastDay.toString();
                }
                if (config.language == null) config.language = "en";
                saveConfig();
            } else {
                // A fresh Config skips the normalization above, so lastDay stays null;
                // today.equals(null) is false, so the first join still triggers a rollover.
                config = new Config();
                saveConfig();
            }
        } catch (Exception e) {
            // Defaults are used in memory only; saveConfig is not called here, so the file on disk
            // is left as it was.
            System.err.println("Error loading config: " + e.getMessage());
            config = new Config();
        }
    }

    private static void saveConfig() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(config, writer);
            }
        } catch (Exception e) {
            System.err.println("Error saving config: " + e.getMessage());
        }
    }

    /**
     * Exposes saveConfig outside the class; as there, a write failure is only logged.
     */
    public static void saveConfigPublic() {
        saveConfig();
    }

    // Admin session management
    public static String createAdminSession() {
        // The token is a random UUID string; its expiry is 24 hours after creation and lives only
        // in memory.
        String token = UUID.randomUUID().toString();
        adminSessions.put(token, System.currentTimeMillis() + ADMIN_SESSION_MS);
        return token;
    }

    /**
     * Expiry slides: each valid check pushes it 24 hours past that check. Example: created at T
     * and checked at T+23h, it now expires at T+47h. An expired token is removed when checked, not
     * by a timer.
     */
    public static boolean isValidAdminSession(String token) {
        // ConcurrentHashMap.get(null) would throw NullPointerException, so a missing token is
        // rejected first.
        if (token == null) return false;
        Long expiry = adminSessions.get(token);
        if (expiry == null) return false;
        if (expiry < System.currentTimeMillis()) {
            adminSessions.remove(token);
            return false;
        }
        // refresh
        adminSessions.put(token, System.currentTimeMillis() + ADMIN_SESSION_MS);
        return true;
    }

    /**
     * The null guard matters because ConcurrentHashMap.remove(null) throws NullPointerException.
     */
    public static void invalidateAdminSession(String token) {
        if (token == null) return;
        adminSessions.remove(token);
    }

    /**
     * Called from the start hook; putAll merges file entries into the map, replacing any with the
     * same name. The TypeToken fixes the value type, since a raw Map.class would leave values as
     * untyped maps rather than PlayerData.
     */
    private static void loadPlayerData() {
        try {
            if (Files.exists(PLAYER_DATA_PATH)) {
                try (Reader reader = Files.newBufferedReader(PLAYER_DATA_PATH)) {
                    Type type = new TypeToken<Map<String, PlayerData>>() {}.getType();
                    Map<String, PlayerData> loaded = GSON.fromJson(reader, type);
                    if (loaded != null) playerData.putAll(loaded);
                }
            }
        } catch (Exception e) {
            System.err.println("Error loading player data: " + e.getMessage());
        }
    }

    /**
     * Rewrites the whole map on each call; shares the class lock with saveStats.
     */
    private static synchronized void savePlayerData() {
        try {
            Files.createDirectories(PLAYER_DATA_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PLAYER_DATA_PATH)) {
                GSON.toJson(playerData, writer);
            }
        } catch (Exception e) {
            System.err.println("Error saving player data: " + e.getMessage());
        }
    }

    /**
     * Both listeners key by the same name string the tick listener and JSON output use, so all the
     * maps line up on that string.
     */
    private static void registerPlayerEvents() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            handlePlayerJoin(handler.field_14140.method_5477().getString());
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            handlePlayerLeave(handler.field_14140.method_5477().getString(), System.currentTimeMillis());
        });
    }

    /**
     * The daily rollover runs only here, at the first join on a new system-local date rather than
     * at midnight, and shifts every player's today total into yesterday, offline players included.
     * Sessions still open keep their start time and are added to the new today when they end.
     */
    private static void handlePlayerJoin(String playerName) {
        System.out.println("[ServerMonitor] Player joined: " + playerName);
        LocalDate today = LocalDate.now(ZoneId.systemDefault());

        if (!today.equals(lastDay)) {
            for (PlayerData data : playerData.values()) {
                data.yesterdayPlaytimeMs = data.todayPlaytimeMs;
                data.todayPlaytimeMs = 0L;
            }
            lastDay = today;
            config.lastDay = today.toString();
            // Saving at once records the new date, so a crash before the stop hook does not repeat
            // the rollover on the next start.
            saveConfig();
        }

        currentJoinTimes.put(playerName, System.currentTimeMillis());

        // Resetting lastMovementTime on join keeps a returning player from being flagged AFK at
        // once because of an old timestamp.
        PlayerData data = playerData.computeIfAbsent(playerName, k -> new PlayerData());
        data.lastMovementTime = System.currentTimeMillis();
        data.isAfk = false;
    }

    /**
     * remove returns null when no session is open, so a disconnect after the stop hook already
     * closed the session, or a repeated call, adds nothing. Example: join at 10:00:00 and leave at
     * 10:45:00 add 2,700,000 ms to both total and today, plus one period.
     */
    private static void handlePlayerLeave(String playerName, long leaveTime) {
        Long joinTime = currentJoinTimes.remove(playerName);
        if (joinTime != null) {
            long duration = leaveTime - joinTime;
            PlayerData data = playerData.computeIfAbsent(playerName, k -> new PlayerData());
            data.totalPlaytimeMs += duration;
            data.todayPlaytimeMs += duration;
            data.periods.add(new OnlinePeriod(joinTime, leaveTime));
            // 30 days is 2,592,000,000 ms, above the int maximum of 2,147,483,647, so 30L keeps
            // this in long. Periods are pruned against the current time, dropping any that ended
            // more than 30 days ago.
            long thirtyDaysAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000);
            data.periods.removeIf(p -> p.end < thirtyDaysAgo);
        }
    }

    /**
     * Binds the configured port on all interfaces with the system default backlog (0) and sends
     * every path to one WebHandler on a pool of four threads. If binding fails, the error is
     * logged and the rest of the mod runs without the web server.
     */
    private static void startWebServer() {
        try {
            httpServer = HttpServer.create(new InetSocketAddress(config.webPort), 0);
            httpServer.createContext("/", new WebHandler());
            httpServer.setExecutor(Executors.newFixedThreadPool(4));
            httpServer.start();
            System.out.println("Server Monitor Webserver started on port " + config.webPort);
        } catch (Exception e) {
            System.err.println("Error starting web server: " + e.getMessage());
        }
    }

    /**
     * Serializes the whole deque as a JSON array, oldest first, which the page's
     * loadInitialHistory stores as fullHistory.
     */
    public static String getHistoricalStatsJson() {
        return GSON.toJson(historicalData);
    }

    public static String getLatestStatsJson() {
        // The page's updateStats ignores any response without a timestamp, so "{}" is skipped
        // without error.
        return historicalData.isEmpty() ? "{}" : GSON.toJson(historicalData.peekLast());
    }

    /**
     * Builds the JSON array by hand from the players in method_3760().method_14571(). getOrDefault
     * with a fresh PlayerData gives zero totals without adding an entry. The open session is added
     * into today and total: 1,800,000 ms stored plus a 779,000 ms session gives 2,579,000 / 60,000
     * = 42 minutes, truncated.
     */
    public static String getServerPlayersJson() {
        if (minecraftServer == null) return "[]";
        List<class_3222> players = minecraftServer.method_3760().method_14571();
        return "[" + players.stream().map(player -> {
            String playerName = player.method_5477().getString();
            PlayerData data = playerData.getOrDefault(playerName, new PlayerData());

            long joinTime = currentJoinTimes.getOrDefault(playerName, 0L);
            long currentSessionMs = joinTime > 0 ? System.currentTimeMillis() - joinTime : 0;
            long todayMinutes = (data.todayPlaytimeMs + currentSessionMs) / 60000;
            long yesterdayMinutes = data.yesterdayPlaytimeMs / 60000;
            long totalMinutes = (data.totalPlaytimeMs + currentSessionMs) / 60000;
            // Both period values pass through %d, so only digits and a sign can appear and no
            // escaping is needed.
            String periodsJson = data.periods.stream().map(p -> String.format("{\"start\":%d,\"end\":%d}", p.start, p.end)).collect(Collectors.joining(","));
            long sessionMinutes = currentSessionMs / 60000;

            double[] lastPos = lastPositions.get(playerName);
            String dimension = "";
            // Coordinates and dimension appear only after the tick listener has stored a position
            // for this name; the world key is compared by reference with class_1937.field_25180
            // and field_25181, and any other world is labeled OVERWORLD.
            if (lastPos != null) {
                class_5321<class_1937> world = player.method_37908().method_27983();
                if (world == class_1937.field_25180) {
                    dimension = "NETHER";
                } else if (world == class_1937.field_25181) {
                    dimension = "END";
                } else {
                    dimension = "OVERWORLD";
                }
            }

            String coordsJson = "";
            if (lastPos != null) {
                // Locale.ROOT forces a dot decimal separator, so 12.5 is written "12.50" even
                // under a German default locale; the values are quoted strings, which the page
                // turns into numbers through Math.round.
                coordsJson = String.format(Locale.ROOT, ",\"x\":\"%.2f\",\"y\":\"%.2f\",\"z\":\"%.2f\",\"dimension\":\"%s\"",
                        lastPos[0], lastPos[1], lastPos[2], dimension);
            }

            // The name goes through Gson for JSON escaping, then the regex strips the surrounding
            // quotes, so a quote inside a name stays escaped within the template's own quotes. %b
            // writes true or false.
            return String.format("{\"name\":\"%s\",\"ping\":%d,\"todayMinutes\":%d,\"yesterdayMinutes\":%d,\"totalMinutes\":%d,\"sessionMinutes\":%d,\"afk\":%b,\"periods\":[%s]%s}",
                    GSON.toJson(playerName).replaceAll("^\"|\"$", ""),
                    player.field_13987.method_52405(),
                    todayMinutes,
                    yesterdayMinutes,
                    totalMinutes,
                    sessionMinutes,
                    data.isAfk,
                    periodsJson,
                    coordsJson
            );
        }).collect(Collectors.joining(",")) + "]";
    }

    // Hier wird das HTML mit dem CSS und JS generiert
    public static String generateHtmlPage(List<String> layoutToUse) {
        // Builds one self-contained page whose widgets come from layoutToUse, so the same markup
        // serves any layout. Translations, the config object and the layout are embedded as the
        // JSON constants I18N, CONFIG and CURRENT_LAYOUT, which the script reads instead of
        // fetching them.
        String translationsJson = GSON.toJson(Localization.getJsTranslations());
        // The script reads CONFIG.updateIntervalSeconds for the players-modal refresh and the
        // uptime gap test, and CONFIG.webTitle for the heading, which is hidden when blank.
        String configJson = GSON.toJson(config);
        // A layout id of "empty" becomes an invisible spacer, and an empty layout falls back to
        // the tps, players and uptime cards.
        String layoutJson = GSON.toJson(layoutToUse);
        // Only "de" maps to de-DE; every other language uses en-US for the chart time labels.
        // config.language must be non-null here.
        String locale = config.language.equals("de") ? "de-DE" : "en-US";

        // On DOMContentLoaded the script applies the theme saved in the browser (modern when
        // none), which replaces the body class set from defaultTheme; builds empty widget wrappers
        // from the layout; creates a chart for each canvas present; fetches /api/history once;
        // then polls /api/stats every updateIntervalSeconds × 1000 ms, appending to fullHistory
        // and redrawing. The uptime chart plots 1 per sample and inserts two 0 points where
        // consecutive samples are more than three intervals apart: with a 10-second interval, a
        // 45-second gap shows as downtime. Chart durations persist in browser storage; the theme
        // toggle cycles modern, normal, retro and reloads.
        return new StringBuilder()
                .append("<!DOCTYPE html><html lang=\"").append(config.language).append("\"><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">")
                .append("<title>").append(config.webTitle).append("</title>")
                .append("<script src=\"https://cdn.tailwindcss.com\"></script><script src=\"https://cdn.jsdelivr.net/npm/chart.js@4.4.0/dist/chart.umd.min.js\"></script><link rel=\"stylesheet\" href=\"https://cdnjs.cloudflare.com/ajax/libs/font-awesome/6.5.1/css/all.min.css\">")
                .append("<style>body{font-family:'Inter',sans-serif;transition:background-color .5s} @import url('https://fonts.googleapis.com/css2?family=Inter:wght@400;600;700&display=swap'); body.modern{background-color:#111827;color:#e5e7eb} .chart-container{position:relative;height:300px;width:100%} .modern #player-modal{backdrop-filter:blur(5px)} #player-modal{transition:opacity .3s ease} #player-modal-content{transition:transform .3s ease,opacity .3s ease} #theme-toggle{z-index:99;position:fixed;top:1rem;right:1rem;cursor:pointer;padding:.5rem;border-radius:.5rem;transition:all .2s} .modern #theme-toggle{background-color:#374151;color:#e5e7eb} .modern #theme-toggle:hover{background-color:#4b5563} body.normal{background-color:#f8f9fa;color:#212529;font-family:'Segoe UI',Tahoma,sans-serif} .normal #theme-toggle{background-color:#ffffff;border:1px solid #dee2e6;color:#6c757d} .normal #theme-toggle:hover{background-color:#e9ecef} .normal .main-container{background-color:#ffffff;border:1px solid #dee2e6;border-radius:8px;padding:1rem;margin-top:2rem;box-shadow:0 2px 4px rgba(0,0,0,0.1)} .normal .title-bar{background-color:#007bff;color:#ffffff;padding:1rem;border-radius:8px 8px 0 0;margin:-1rem -1rem 1rem -1rem} .normal h1.title-bar{font-size:1.5rem;margin-bottom:0} .normal .content-area{padding:0} .normal .stat-card,.normal .chart-window,.normal .player-card{background-color:#ffffff;border:1px solid #dee2e6;border-radius:8px;padding:1rem;margin-bottom:1rem} .normal .stat-card:hover{box-shadow:0 4px 8px rgba(0,0,0,0.1)} .normal .stat-card h3{font-size:1.8rem;font-weight:600;color:#495057} .normal .stat-card p{font-size:0.9rem;color:#6c757d} .normal .chart-window .title-bar{background-color:#f8f9fa;color:#495057;padding:0.5rem;border-bottom:1px solid #dee2e6;font-weight:600} .normal #player-modal{background-color:rgba(0,0,0,0.5)} .normal #player-modal-content{background-color:#ffffff;border:1px solid #dee2e6;border-radius:8px;padding:0;margin:1rem;transform:none!important;opacity:1!important} .normal #player-modal-content .title-bar{background-color:#f8f9fa;border-bottom:1px solid #dee2e6;padding:1rem;border-radius:8px 8px 0 0;margin:-0 -0 0 -0} .normal .xp-close-btn{background-color:#dc3545;color:#ffffff;border:1px solid #dc3545;border-radius:4px;width:30px;height:30px;display:flex;align-items:center;justify-content:center;font-weight:600} .normal .player-card{border:1px solid #dee2e6;border-radius:8px;margin-bottom:1rem;padding:1rem} body.retro{font-family:Tahoma,Verdana,sans-serif;background:#3A6EA5;color:#000} .retro #theme-toggle{background:#ECE9D8;border:2px outset #fff;color:#000} .retro .main-container{background:#ECE9D8;border:2px outset #fff;padding:2px;margin-top:2rem} .retro .title-bar{background:linear-gradient(to right,#0A246A,#A6CAF0);color:white;padding:3px 5px;font-weight:bold;text-shadow:1px 1px #000} .retro h1.title-bar{font-size:1.1rem;margin-bottom:0} .retro .content-area{padding:1rem} .retro .stat-card,.retro .chart-window,.retro .player-card{background:#ECE9D8;border:2px outset #fff;padding:5px;transform:none!important} .retro .stat-card:hover{background:#f5f4f2} .retro .stat-card h3{font-size:1.5rem;font-weight:normal} .retro .stat-card p{font-size:.75rem} .retro .chart-window{padding:2px} .retro .chart-window .title-bar{font-size:.9rem} .retro #player-modal{background:rgba(0,0,0,.3);backdrop-filter:none} .retro #player-modal-content{background:#ECE9D8;border:2px outset #fff;padding:2px;transform:none!important;opacity:1!important;box-shadow:5px 5px 10px rgba(0,0,0,.5)} .retro #player-modal-content .title-bar{display:flex;justify-content:space-between;align-items:center} .retro .xp-close-btn{background:#E14739;color:white;font-weight:bold;border:1px outset #fff;width:20px;height:20px;display:flex;align-items:center;justify-content:center;font-family:'Courier New',monospace} .retro .player-card{border:1px solid #aaa;margin-bottom:5px} </style></head>")
                .append("<body class=\"").append(config.defaultTheme).append("\"><div id=\"theme-toggle\" onclick=\"toggleTheme()\"><i class=\"fas fa-desktop\"></i></div><div class=\"main-container container mx-auto p-4 sm:p-6 lg:p-8\">")
                .append("<h1 id=\"main-title\" class=\"title-bar text-3xl font-bold mb-6 text-center\"></h1><div class=\"content-area\">")
                .append("<div id=\"dashboard-grid\" class=\"grid grid-cols-1 md:grid-cols-2 lg:grid-cols-4 gap-6 mb-8\"></div>")
                .append("</div></div>")
                .append("<div id=\"player-modal\" class=\"fixed inset-0 bg-black bg-opacity-70 flex items-center justify-center hidden opacity-0\" onclick=\"closePlayersModal()\"><div id=\"player-modal-content\" class=\"bg-gray-800 rounded-lg shadow-xl w-full max-w-4xl transform scale-95 opacity-0\" onclick=\"event.stopPropagation()\"><div class=\"title-bar flex justify-between items-center p-4 border-b border-gray-700\"><h2 id=\"player-modal-title\" class=\"text-xl font-bold\"></h2><button class=\"xp-close-btn text-gray-400 hover:text-white text-2xl\" onclick=\"closePlayersModal()\"><i class=\"fas fa-times\"></i></button></div><div class=\"content-area p-6\"><div id=\"player-list\" class=\"grid grid-cols-1 md:grid-cols-2 gap-4 max-h-[60vh] overflow-y-auto p-1\"></div></div></div></div>")
                .append("<script>const I18N = ").append(translationsJson).append("; const CONFIG = ").append(configJson).append("; const LOCALE = '").append(locale).append("';")
                .append("const CURRENT_LAYOUT = ").append(layoutJson).append(";")
                .append("const LABELS = { session: 'session', today: I18N['player.card.today'], yesterday: I18N['player.card.yesterday'], total: I18N['player.card.total'], afk: I18N['player.card.afk'] };")
                .append("let lastData={}; let playerUpdateInterval=null; const chartInstances={}; let fullHistory=[]; let chartDurations = {tps: '5min', ram: '5min', cpu: '5min', players: '5min', uptime: '5min', storage: '5min'};")
                .append("const durations = [{value: '1min', label: I18N['time.1min'], ms: 1*60*1000}, {value: '5min', label: I18N['time.5min'], ms: 5*60*1000}, {value: '10min', label: I18N['time.10min'], ms: 10*60*1000}, {value: '30min', label: I18N['time.30min'], ms: 30*60*1000}, {value: '1h', label: I18N['time.1h'], ms: 60*60*1000}, {value: '6h', label: I18N['time.6h'], ms: 6*60*60*1000}, {value: '12h', label: I18N['time.12h'], ms: 12*60*60*1000}, {value: '24h', label: I18N['time.24h'], ms: 24*60*60*1000}];")
                .append("function renderStatCard(icon,title,value,sub,progress,color,onClick){const isRetro=document.body.classList.contains('retro');const isNormal=document.body.classList.contains('normal'); const cardClasses=isRetro?'stat-card':isNormal?'stat-card bg-white p-4 rounded-lg shadow border border-gray-200 text-gray-800 h-full flex flex-col justify-between':'bg-gray-800 p-5 rounded-lg shadow-lg flex flex-col justify-between transform transition-transform hover:scale-105 h-full'; const onClickAttr=onClick?`onclick=\"${onClick}\"`:''; return`<div class=\"${cardClasses} ${onClick?'cursor-pointer':''}\" ${onClickAttr}><div><div class=\"flex items-center justify-between mb-2\"><p class=\"${isRetro?'':isNormal?'text-sm text-gray-500':'text-sm text-gray-400'}\">${title}</p><i class=\"${icon} ${isRetro?'':color}\"></i></div><h3 class=\"${isRetro?'':isNormal?'text-2xl font-bold text-gray-800':'text-2xl font-bold text-white'}\">${value}</h3><p class=\"${isRetro?'':isNormal?'text-xs text-gray-500':'text-xs text-gray-500'}\">${sub}</p></div>${progress!==null&&!isRetro&&!isNormal?`<div class=\"w-full bg-gray-700 rounded-full h-2 mt-4\"><div class=\"${color.replace('text-','bg-')} h-2 rounded-full\" style=\"width:${progress}%\"></div></div>`:''}</div>`;}")
                .append("function renderLayout(){const container=document.getElementById('dashboard-grid');if(!container)return;container.innerHTML='';const isRetro=document.body.classList.contains('retro');const isNormal=document.body.classList.contains('normal');const isModern=!isRetro&&!isNormal; var layout=(CURRENT_LAYOUT && CURRENT_LAYOUT.length>0)?CURRENT_LAYOUT:['tps','players','uptime'];layout.forEach(function(id){if(id==='empty'){var empty=document.createElement('div');empty.className='col-span-1 min-h-[120px] invisible';container.appendChild(empty);return;} var isChart=id.endsWith('Chart');var baseId=isChart?id.replace('Chart',''):id;var wrapper=document.createElement('div');wrapper.id='widget-'+id; var baseChartClass='chart-window col-span-1 md:col-span-2'; var baseCardClass='col-span-1 min-h-[120px]'; if(isModern){ baseChartClass+=' bg-gray-800 p-4 rounded-lg shadow-lg'; } else if(isNormal){ baseChartClass+=' bg-white p-4 rounded-lg shadow border border-gray-200 text-gray-800'; } if(isChart){wrapper.className=baseChartClass;var chartContainer=document.createElement('div');chartContainer.className='chart-container';var canvas=document.createElement('canvas');canvas.id=id;chartContainer.appendChild(canvas);wrapper.appendChild(chartContainer);var select=document.createElement('select');select.id=baseId+'Duration';select.className='mt-2 w-full ' + (isNormal?'bg-gray-100 text-gray-800 border border-gray-300':'bg-gray-700 text-white') + ' rounded px-2 py-1';")
                .append("durations.forEach(function(d){var o=document.createElement('option');o.value=d.value;o.textContent=d.label;if(d.value==='5min')o.selected=true;select.appendChild(o);});")
                .append("select.onchange=function(){updateChart(baseId)};wrapper.appendChild(select);}else{wrapper.className=baseCardClass;}container.appendChild(wrapper);});}" )
                .append("function createChart(c,l,b,a,isRetro){const ctx=document.getElementById(c);if(!ctx)return null;const context=ctx.getContext('2d');const labelColor=isRetro?'#000':document.body.classList.contains('normal')?'#333':'#FFF';const gridColor=isRetro?'rgba(0,0,0,0.1)':document.body.classList.contains('normal')?'rgba(0,0,0,0.1)':'rgba(255,255,255,0.1)';const tickColor=isRetro?'#333':document.body.classList.contains('normal')?'#666':'#9CA3AF';return new Chart(context,{type:'line',data:{labels:[],datasets:[{label:l,data:[],borderColor:b,backgroundColor:a,fill:true}]},options:{responsive:true,maintainAspectRatio:false,plugins:{legend:{display:false},title:{display:true,text:isRetro?'':l,color:labelColor,font:{size:16}}},scales:{x:{ticks:{color:tickColor},grid:{color:gridColor}},y:{beginAtZero:true,ticks:{color:tickColor},grid:{color:gridColor}}},interaction:{intersect:false,mode:'index'},elements:{point:{radius:0},line:{tension:0.3}}}})}")
                .append("function initCharts(isRetro){Object.values(chartInstances).forEach(c=>c.destroy());if(isRetro){document.querySelectorAll('.chart-window').forEach(w=>{const canvas=w.querySelector('canvas');if(!canvas)return;const title=I18N[`chart.${canvas.id.replace('Chart','')}.title`];if(!w.querySelector('.title-bar')){w.insertAdjacentHTML('afterbegin',`<div class=\"title-bar\">${title}</div>`);}});document.querySelectorAll('.modern .p-4').forEach(e=>e.classList.remove('p-4'));}chartInstances.tps=createChart('tpsChart',I18N['chart.tps.title'],'#22C55E','rgba(34,197,94,0.2)',isRetro);chartInstances.ram=createChart('ramChart',I18N['chart.ram.title'],'#3B82F6','rgba(59,130,246,0.2)',isRetro);chartInstances.cpu=createChart('cpuChart',I18N['chart.cpu.title'],'#F97316','rgba(249,115,22,0.2)',isRetro);chartInstances.players=createChart('playersChart',I18N['chart.players.title'],'#8B5CF6','rgba(139,92,246,0.2)',isRetro);chartInstances.uptime=createChart('uptimeChart',I18N['chart.uptime.title'],'#06b6d4','rgba(6,182,212,0.2)',isRetro);chartInstances.storage=createChart('storageChart',I18N['chart.storage.title'],'#ec4899','rgba(236,72,153,0.2)',isRetro);}")
                .append("function formatUptime(s){const d=Math.floor(s/86400),h=Math.floor((s%86400)/3600),m=Math.floor((s%3600)/60);return`${d}d ${h}h ${m}m`;}")
                .append("function formatTime(min){if(isNaN(min)||min<0)return '0m';const h=Math.floor(min/60),m=min%60;let r='';if(h>0){r+=h+'h ';}r+=m+'m';return r;}")
                .append("function updateStatCards(data){if(!data||!data.tps)return;lastData=data;var ids=['tps','ram','cpu','players','uptime','storage'];ids.forEach(function(id){var el=document.getElementById('widget-'+id);if(!el)return;var content='';switch(id){case 'tps':content=renderStatCard('fa fa-tachometer-alt',I18N['stat.tps.title'],(data.tps.toFixed(2)),I18N['stat.tps.subtitle'].replace('%.1f',data.avgTickTime.toFixed(1)),(data.tps/20)*100,'text-green-400',null);break;case 'ram':content=renderStatCard('fa fa-memory',I18N['stat.ram.title'],((data.ramUsed/1048576).toFixed(0))+' MB',I18N['stat.ram.subtitle'].replace('%d',((data.ramMax/1048576).toFixed(0))),(data.ramUsed/data.ramMax)*100,'text-blue-400',null);break;case 'cpu':content=renderStatCard('fa fa-microchip',I18N['stat.cpu.title'],(data.cpuLoad.toFixed(1))+'%',I18N['stat.cpu.subtitle'].replace('%d',data.cpuCores),data.cpuLoad,'text-orange-400',null);break;case 'players':content=renderStatCard('fa fa-users',I18N['stat.players.title'],data.players+' / '+data.maxPlayers,I18N['stat.players.subtitle'],(data.players/data.maxPlayers)*100,'text-purple-400','openPlayersModal()');break;case 'uptime':content=renderStatCard('fa fa-clock',I18N['stat.uptime.title'],formatUptime(data.uptimeSeconds),I18N['stat.uptime.subtitle'],null,'text-cyan-400',null);break;case 'storage':content=renderStatCard('fa fa-hdd',I18N['stat.storage.title'],((data.diskUsed/1073741824).toFixed(1))+' GB',I18N['stat.storage.subtitle'].replace('%d',((data.diskTotal/1073741824).toFixed(0))),(data.diskUsed/data.diskTotal)*100,'text-pink-400',null);break;} var temp=document.createElement('div');temp.innerHTML=content;var newChild=temp.firstChild;newChild.id='widget-'+id;newChild.className+=' col-span-1'; el.replaceWith(newChild);});}")
                .append("const savedDurations = localStorage.getItem('chartDurations'); if(savedDurations){ chartDurations = JSON.parse(savedDurations); } async function loadInitialHistory(){try{const res=await fetch('/api/history');if(!res.ok)return;fullHistory=await res.json();if(fullHistory.length>0){updateStatCards(fullHistory[fullHistory.length-1]);document.querySelectorAll('[id$=\"Duration\"]').forEach(select => { const chartType = select.id.replace('Duration', ''); select.value = chartDurations[chartType]; });updateAllCharts();}}catch(e){console.error(e);}} function updateAllCharts(){Object.keys(chartInstances).forEach(key => { if(chartInstances[key]) updateChart(key); });} ")
                .append("function updateChart(chartType){if(!chartInstances[chartType])return; chartDurations[chartType] = document.getElementById(`${chartType}Duration`).value; const duration = chartDurations[chartType]; const ms = durations.find(d => d.value === duration).ms; const now = Date.now(); const cutoff = now - ms; const filtered = fullHistory.filter(s => s.timestamp > cutoff); if(chartType === 'uptime'){ const uLabels = []; const uData = []; if(filtered.length > 0){ uLabels.push(new Date(filtered[0].timestamp).toLocaleTimeString(LOCALE)); uData.push(1); for(let i=1; i<filtered.length; i++){ const prev = filtered[i-1]; const curr = filtered[i]; if((curr.timestamp - prev.timestamp) > (CONFIG.updateIntervalSeconds * 3000)){ uLabels.push(new Date(prev.timestamp + 1000).toLocaleTimeString(LOCALE)); uData.push(0); uLabels.push(new Date(curr.timestamp - 1000).toLocaleTimeString(LOCALE)); uData.push(0); } uLabels.push(new Date(curr.timestamp).toLocaleTimeString(LOCALE)); uData.push(1); } } chartInstances[chartType].data.labels = uLabels; chartInstances[chartType].data.datasets[0].data = uData; chartInstances[chartType].options.elements.line.stepped = true; } else { const labels = filtered.map(s => new Date(s.timestamp).toLocaleTimeString(LOCALE)); let data; switch(chartType){case 'tps': data = filtered.map(s => s.tps.toFixed(2)); break; case 'ram': data = filtered.map(s => (s.ramUsed/1048576).toFixed(1)); break; case 'cpu': data = filtered.map(s => s.cpuLoad.toFixed(1)); break; case 'players': data = filtered.map(s => s.players); break; case 'storage': data = filtered.map(s => (s.diskUsed/1073741824).toFixed(2)); break;} chartInstances[chartType].data.labels = labels; chartInstances[chartType].data.datasets[0].data = data; } chartInstances[chartType].update(); localStorage.setItem('chartDurations', JSON.stringify(chartDurations));}")
                .append("async function updateStats(){try{const res=await fetch('/api/stats');if(!res.ok)return;const data=await res.json();if(!data.timestamp)return;fullHistory.push(data);updateAllCharts();updateStatCards(data);lastData=data;}catch(e){console.error('Error:',e);}}")
                .append("function closePlayersModal(){if(playerUpdateInterval)clearInterval(playerUpdateInterval);playerUpdateInterval=null;const modal=document.getElementById('player-modal');const content=document.getElementById('player-modal-content');modal.classList.add('opacity-0');if(document.body.classList.contains('modern')){content.classList.add('scale-95','opacity-0');}else if(document.body.classList.contains('normal')){content.style.opacity='0';}setTimeout(()=>modal.classList.add('hidden'),300);}")
                .append("async function refreshPlayers(){try{const res=await fetch('/api/players');const players=await res.json();const isRetro=document.body.classList.contains('retro');const isNormal=document.body.classList.contains('normal');const list=document.getElementById('player-list');if(players.length===0){list.innerHTML=`<div class=\"col-span-full text-center py-4\">${I18N['modal.players.none']}</div>`;return;}list.innerHTML=players.map(p=>{const displayPing=p.ping===0?'< 1':p.ping;const cardClasses=isRetro?'player-card':isNormal?'player-card':'player-card bg-gray-700/50 p-3 rounded-md';const textColor=isRetro?'':isNormal?'text-dark':'text-white';const subTextColor=isRetro?'':isNormal?'text-muted':'text-gray-400';const pingColor=isRetro?'':(p.ping<80?'text-green-400':p.ping<150?'text-yellow-400':'text-red-400');const afkBadge=p.afk?`<span class=\"ml-2 px-1.5 rounded text-xs font-bold bg-red-500 text-white\">${LABELS.afk}</span>`:'';")
                .append("return `<div class=\"${cardClasses}\"><div class=\"flex gap-4 items-start\"><img src=\"https://minotar.net/helm/${p.name}/64.png\" class=\"w-12 h-12 rounded-md shadow-sm flex-shrink-0\" alt=\"${p.name}\"><div class=\"flex-1 min-w-0\"><div class=\"flex justify-between items-center mb-2\"><div class=\"flex items-center flex-wrap gap-2\"><span class=\"font-semibold ${textColor} text-lg\">${p.name}</span>${afkBadge}</div><div class=\"font-mono font-bold whitespace-nowrap ${pingColor} text-right\">${displayPing} ms</div></div><div class=\"flex justify-between items-start text-xs ${subTextColor} leading-snug\"><div class=\"flex flex-col gap-0.5\"><div><span class=\"opacity-75\">Session:</span> ${formatTime(p.sessionMinutes)}</div><div><span class=\"opacity-75\">${LABELS.today}:</span> ${formatTime(p.todayMinutes)}</div><div><span class=\"opacity-75\">${LABELS.yesterday}:</span> ${formatTime(p.yesterdayMinutes)}</div><div><span class=\"opacity-75\">${LABELS.total}:</span> ${formatTime(p.totalMinutes)}</div></div><div class=\"text-right font-mono opacity-90 flex flex-col gap-0.5\"><div>X:${Math.round(p.x)} Y:${Math.round(p.y)} Z:${Math.round(p.z)}</div><div>${p.dimension}</div></div></div></div></div></div>`;}).join('');}catch(e){console.error(e);document.getElementById('player-list').innerHTML=`<div class=\"col-span-full text-red-400 text-center py-4\">${I18N['modal.players.error']}</div>`;}}")
                .append("function openPlayersModal(){if(playerUpdateInterval)clearInterval(playerUpdateInterval);const modal=document.getElementById('player-modal');const content=document.getElementById('player-modal-content');const list=document.getElementById('player-list');list.innerHTML=`<div class=\"col-span-full text-center\"><i class=\"fas fa-spinner fa-spin\"></i> ${I18N['modal.players.loading']}</div>`;modal.classList.remove('hidden');setTimeout(()=>{modal.classList.remove('opacity-0');if(document.body.classList.contains('modern')){content.classList.remove('scale-95','opacity-0');}else if(document.body.classList.contains('normal')){content.style.opacity='1';}},10);refreshPlayers();playerUpdateInterval=setInterval(refreshPlayers, CONFIG.updateIntervalSeconds * 1000);}")
                .append("function toggleTheme(){const body=document.body;let next='modern';if(body.classList.contains('modern')){next='normal';}else if(body.classList.contains('normal')){next='retro';}else if(body.classList.contains('retro')){next='modern';}localStorage.setItem('theme',next);window.location.reload();}")
                .append("function loadTheme(){let t=localStorage.getItem('theme');if(!t||(t!=='modern'&&t!=='normal'&&t!=='retro')){t='modern';}document.body.className='';document.body.classList.add(t);const toggleIcon=document.getElementById('theme-toggle').querySelector('i');if(t==='retro'){toggleIcon.className='fas fa-paint-roller';}else if(t==='normal'){toggleIcon.className='fas fa-file-alt';}else{toggleIcon.className='fas fa-desktop';}}")
                .append("function applyTranslations(){if(CONFIG.webTitle&&CONFIG.webTitle.trim()){document.getElementById('main-title').textContent=CONFIG.webTitle;}else{document.getElementById('main-title').style.display='none';} document.getElementById('player-modal-title').textContent=I18N['modal.players.title'];}")
                .append("async function init(){loadTheme();renderLayout();initCharts(document.body.classList.contains('retro'));applyTranslations();await loadInitialHistory();setInterval(updateStats,")
                .append(config.updateIntervalSeconds * 1000).append(");}document.addEventListener('DOMContentLoaded',init);" )
                .append("</script></body></html>").toString();
    }
}
