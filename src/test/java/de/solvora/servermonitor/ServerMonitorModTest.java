/*
 * Drives one running mod through shared static state: host ticks console lines, port is the web
 * server's port, and console collects the printed lines. The helpers run, get and post sit
 * underneath every test, with player, latestSnapshot and waitFor reading the JSON API and polling
 * until the scheduled sampler has produced data. Tests share the live ServerMonitorMod.config and
 * the files in DIR, and some of them change both. The dashboard tests therefore compare against
 * the current config rather than fixed values. The stop test must run last, because afterwards
 * there is no server to talk to.
 */
package de.solvora.servermonitor;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.class_2168;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.StandInServer;

/**
 * Starts the mod once on the stand-in server, in target/test-run, with a config, player data and
 * history written beforehand, and uses it through console lines and HTTP.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerMonitorModTest {
    /**
     * Matches the stubbed FabricLoader's config folder (config under the working folder), so the
     * files written here are the ones the mod reads.
     */
    static final Path DIR = Paths.get("config", "servermonitor");
    static final Gson GSON = new Gson();
    static final HttpClient HTTP = HttpClient.newHttpClient();
    static final List<String> console = new CopyOnWriteArrayList<>();
    /**
     * Fixed once at class load, so the timestamps of OLD and RECENT can later be found exactly in
     * the API output and in stats.json.
     */
    static final long NOW = System.currentTimeMillis();
    /**
     * 25 × 3,600,000 = 90,000,000 ms before NOW, which is past the one-day cut-off, so history
     * reading must drop it.
     */
    static final ServerSnapshot OLD = new ServerSnapshot(NOW - 25 * 3600_000L, 19, 52, 1, 2, 3, 4, 5, 20, 6, 7, 8);
    /**
     * One hour old, inside the day, so it must survive reading and saving.
     */
    static final ServerSnapshot RECENT = new ServerSnapshot(NOW - 3600_000L, 18, 55, 1, 2, 3, 4, 5, 20, 6, 7, 8);
    static StandInServer host;
    static int port;
    /**
     * The file as it stands right after start, before later tests rewrite it through the admin
     * endpoints.
     */
    static String configAtStart;

    @BeforeAll
    static void start() throws Exception {
        if (Files.exists(DIR)) {
            try (Stream<Path> files = Files.walk(DIR)) {
                // Reverse order visits files before their folders, so each folder is empty when it
                // is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(DIR);
        // Binding port 0 picks a free port, and closing the socket releases it for the mod's web
        // server to bind.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        // Each value feeds one test. An interval of 1 s is for the sampling test, an AFK timeout
        // of 0 for the AFK test, and 3 GB for the disk cap. A bad lastDay is for day rollover, and
        // an empty publicLayout plus dashboardLayout and a null adminLayout are for normalisation.
        Files.writeString(DIR.resolve("servermonitor.json"), "{\"webPort\":" + port + ",\"updateIntervalSeconds\":1,"
                + "\"afkTimeoutMinutes\":0,\"maxDiskSizeGB\":3,\"lastDay\":\"not a date\",\"publicLayout\":[],"
                + "\"dashboardLayout\":[\"tps\",\"cpuChart\"],\"adminLayout\":null}");
        // 7,200,000 ms is 120 minutes total and 3,600,000 ms is 60 minutes today; the day-rollover
        // test checks these figures.
        Files.writeString(DIR.resolve("playerdata.json"), "{\"Bob\":{\"totalPlaytimeMs\":7200000,\"todayPlaytimeMs\":3600000}}");
        // The old snapshot comes last, where only the filter on reading can drop it.
        Files.writeString(DIR.resolve("stats.json"), GSON.toJson(List.of(RECENT, OLD)));
        host = new StandInServer(console::add);
        host.start();
        // Read after start so it captures what the mod wrote back while normalising.
        configAtStart = Files.readString(DIR.resolve("servermonitor.json"));
    }

    // --- One test a job ---

    @Test
    void existingConfigIsNormalisedOnStart() {
        JsonObject config = JsonParser.parseString(configAtStart).getAsJsonObject();
        // The empty publicLayout is replaced by the entries of dashboardLayout, and that key is
        // then removed; the null adminLayout receives the 12 defaults.
        assertEquals("[\"tps\",\"cpuChart\"]", config.get("publicLayout").toString());
        assertFalse(config.has("dashboardLayout"));
        assertEquals(12, config.getAsJsonArray("adminLayout").size());
        // An unreadable lastDay becomes yesterday, so the next join rolls the day over.
        assertEquals(LocalDate.now().minusDays(1).toString(), config.get("lastDay").getAsString());
        assertEquals(port, config.get("webPort").getAsInt());
    }

    @Test
    void metricsAreSampledEveryInterval() {
        JsonObject first = waitFor(() -> latestSnapshot());
        // Polls for a snapshot strictly newer than the first, proving that sampling repeats.
        JsonObject next = waitFor(() -> {
            JsonObject s = latestSnapshot();
            return s != null && s.get("timestamp").getAsLong() > first.get("timestamp").getAsLong() ? s : null;
        });
        // With a 1 s interval, two consecutive samples should be well under 2.5 s apart.
        assertTrue(next.get("timestamp").getAsLong() - first.get("timestamp").getAsLong() < 2500);
        assertEquals(20.0, next.get("tps").getAsDouble());
        assertEquals(20, next.get("maxPlayers").getAsInt());
        assertEquals(host.server.method_3788(), next.get("players").getAsInt());
        assertEquals(Runtime.getRuntime().availableProcessors(), next.get("cpuCores").getAsInt());
        assertTrue(next.get("ramMax").getAsLong() >= next.get("ramUsed").getAsLong());
        assertTrue(next.get("diskUsed").getAsLong() > 0);
        // 3L << 30 = 3,221,225,472 bytes, which is the configured 3 GB.
        assertEquals(3L << 30, next.get("diskTotal").getAsLong(), "maxDiskSizeGB caps the total");
    }

    @Test
    void historyIsReadBackWithoutSnapshotsOlderThanADay() {
        List<Long> timestamps = new ArrayList<>();
        // Fails if the filter is missing, because OLD was written last in stats.json.
        for (JsonElement s : json(get("/api/history", null).body()).getAsJsonArray()) {
            timestamps.add(s.getAsJsonObject().get("timestamp").getAsLong());
        }
        assertTrue(timestamps.contains(RECENT.timestamp));
        assertFalse(timestamps.contains(OLD.timestamp));
    }

    @Test
    void joinAndLeaveRecordAnOnlinePeriod() {
        // Join and leave in one tick; afterwards Dave is not listed by /api/players.
        run("join Dave", "leave Dave");
        assertNull(player("Dave"));
        run("join Dave");
        // After the second join, the single period is the one the first join and leave recorded;
        // end may equal start because both ran in the same tick.
        JsonArray periods = player("Dave").getAsJsonArray("periods");
        assertEquals(1, periods.size());
        assertTrue(periods.get(0).getAsJsonObject().get("end").getAsLong() >= periods.get(0).getAsJsonObject().get("start").getAsLong());
    }

    @Test
    void standingStillMarksAfkAndMovingClearsIt() {
        run("join Erin");
        // afkTimeoutMinutes 0: the next sample marks a player who has not moved since joining.
        waitFor(() -> player("Erin").get("afk").getAsBoolean() ? true : null);
        // The mod reports AFK changes on System.out rather than through the console list, so they
        // are captured there.
        assertEquals("", printedDuring(() -> run()), "no movement, no change");
        String printed = printedDuring(() -> run("move Erin 1 2 3"));
        assertTrue(printed.contains("Player Erin is no longer AFK"), printed);
    }

    @Test
    void servermonitorSubcommandsAnswerTheConsole() {
        // Waits so the overview has a snapshot to report.
        waitFor(() -> latestSnapshot());
        List<String> overview = run("servermonitor overview");
        assertEquals("Server Overview:", overview.get(0));
        assertTrue(overview.get(5).matches("Players: \\d+/20"), overview.toString());
        // [.,] accepts either decimal separator, since the console text may follow the default
        // locale.
        assertTrue(run("servermonitor tps").get(0).matches("Current TPS: 20[.,]00"));
        assertTrue(run("servermonitor cpu").get(0).matches("Current CPU: \\d+[.,]\\d%"));
        assertTrue(run("servermonitor ram").get(0).matches("Current RAM: \\d+/\\d+ MB"));
        // A single minute digit holds because the server started during this test run.
        assertTrue(run("servermonitor uptime").get(0).matches("Server Uptime: 0d 0h \\dm"));
        assertEquals(List.of("Players Online: " + host.server.method_3788() + "/20"), run("servermonitor players"));
    }

    @Test
    void serverstatsTellsWhereTheWebInterfaceIs() {
        assertEquals(List.of("Server statistics are available in the web interface at http://localhost:" + port), run("serverstats"));
    }

    @Test
    void publicDashboardShowsThePublicLayoutInTheConfiguredLanguage() {
        String page = get("/", null).body();
        assertEquals(GSON.toJsonTree(ServerMonitorMod.config.publicLayout), layoutIn(page));
        assertTrue(page.contains("<html lang=\"en\"") && page.contains("Online Players"));
        // The saved chart ranges go into the selects before the charts are drawn (and saved).
        assertTrue(page.indexOf("select.value = chartDurations[chartType]") < page.indexOf("updateAllCharts();}}"));
        // Changes the live config and restores it in finally, so later tests still see English.
        ServerMonitorMod.config.language = "de";
        try {
            assertTrue(get("/", null).body().contains("Online Spieler"));
        } finally {
            ServerMonitorMod.config.language = "en";
        }
    }

    @Test
    void apiListsHistoryLatestSnapshotAndPlayersWithPosition() {
        run("join Alice", "move Alice 10 70 -5");
        HttpResponse<String> players = get("/api/players", null);
        assertEquals("application/json; charset=UTF-8", players.headers().firstValue("Content-Type").orElse(""));
        JsonObject alice = player("Alice");
        // Only prefixes are checked here; the exact formatting is checked below.
        assertTrue(alice.get("x").getAsString().startsWith("10") && alice.get("y").getAsString().startsWith("70")
                && alice.get("z").getAsString().startsWith("-5"), alice.toString());
        assertEquals("OVERWORLD", alice.get("dimension").getAsString());
        run("move Alice 10.5 64 -5 the_nether");
        Locale locale = Locale.getDefault();
        // Under the German default locale, 10.5 would format as "10,50" if the API used the
        // default locale; the expected "10.50" shows that it does not.
        Locale.setDefault(Locale.GERMANY);
        try {
            alice = player("Alice");
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("10.50", alice.get("x").getAsString());
        assertEquals("NETHER", alice.get("dimension").getAsString());
        assertTrue(json(get("/api/history", null).body()).getAsJsonArray().size() > 0);
        assertTrue(waitFor(() -> latestSnapshot()).has("uptimeSeconds"));
    }

    @Test
    void adminLoginSetsSessionCookieAndLogoutEndsIt() {
        assertTrue(get("/admin/login", null).body().contains("<form method=\"post\" action=\"/admin/login\">"));
        // The first segment of Set-Cookie is the session cookie that later requests send.
        String cookie = login("server", "monitor");
        assertEquals(200, get("/admin/ui", cookie).statusCode());
        HttpResponse<String> logout = get("/admin/logout", cookie);
        assertEquals("/admin/login", logout.headers().firstValue("Location").orElse(""));
        // Max-Age=0 tells the browser to drop the cookie.
        assertTrue(logout.headers().firstValue("Set-Cookie").orElse("").contains("Max-Age=0"));
        // The old cookie now redirects, so the session has also ended on the server side.
        assertEquals("/admin/login", get("/admin/ui", cookie).headers().firstValue("Location").orElse(""));
    }

    @Test
    void adminDashboardShowsTheAdminLayout() {
        String page = get("/admin/dashboard", login("server", "monitor")).body();
        assertEquals(GSON.toJsonTree(ServerMonitorMod.config.adminLayout), layoutIn(page));
    }

    @Test
    void layoutEditorSavesTheAdminAndThePublicLayout() throws Exception {
        String cookie = login("server", "monitor");
        assertTrue(get("/admin/ui", cookie).body().contains("/admin/saveLayout?type="));
        assertEquals("ok", post("/admin/saveLayout?type=admin", cookie, "[\"storage\",\"uptimeChart\"]").body());
        assertEquals("ok", post("/admin/saveLayout?type=public", cookie, "[\"players\",\"empty\"]").body());
        assertEquals("[\"storage\",\"uptimeChart\"]", get("/admin/getLayout?type=admin", cookie).body());
        assertEquals("[\"players\",\"empty\"]", get("/admin/getLayout?type=public", cookie).body());
        // Reads the file to show that saving persists, not just that the in-memory config changed.
        JsonObject saved = json(Files.readString(DIR.resolve("servermonitor.json"))).getAsJsonObject();
        assertEquals("[\"storage\",\"uptimeChart\"]", saved.get("adminLayout").toString());
        assertEquals("[\"players\",\"empty\"]", saved.get("publicLayout").toString());
    }

    @Test
    void defaultThemeIsSavedAndServed() throws Exception {
        String cookie = login("server", "monitor");
        assertEquals("ok", post("/admin/saveTheme", cookie, "{\"theme\":\"retro\"}").body());
        assertEquals("{\"theme\":\"retro\"}", get("/admin/getTheme", cookie).body());
        assertEquals("retro", json(Files.readString(DIR.resolve("servermonitor.json"))).getAsJsonObject().get("defaultTheme").getAsString());
        // The saved theme becomes the public page's body class.
        assertTrue(get("/", null).body().contains("<body class=\"retro\">"));
    }

    /**
     * Unannotated tests get JUnit's default order, which is below Integer.MAX_VALUE, so this one
     * runs after all of them.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void stopClosesSessionsSavesDataAndStopsTheWebServer() throws Exception {
        run("join Frank");
        // Gives Frank at least 20 ms online, so his saved playtime has a lower bound to check.
        Thread.sleep(20);
        assertFalse(host.tick(new ArrayDeque<>(List.of("stop"))));
        JsonObject frank = json(Files.readString(DIR.resolve("playerdata.json"))).getAsJsonObject().getAsJsonObject("Frank");
        assertTrue(frank.get("totalPlaytimeMs").getAsLong() >= 20);
        // Frank joined only today, so the whole of his total is today's.
        assertEquals(frank.get("totalPlaytimeMs"), frank.get("todayPlaytimeMs"));
        assertEquals(1, frank.getAsJsonArray("periods").size());
        // Matches pretty-printed JSON with a space after the colon, showing that history was saved
        // on stop.
        assertTrue(Files.readString(DIR.resolve("stats.json")).contains("\"timestamp\": " + RECENT.timestamp));
        assertThrows(ConnectException.class, () -> HTTP.send(request("/api/stats", null).build(), HttpResponse.BodyHandlers.ofString()));
        // The web server's and the scheduler's worker threads end too.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("pool-")) ? true : null);
    }

    // --- The rules the jobs rest on ---

    @Test
    void firstJoinOfANewDayMovesTodaysPlaytimeToYesterdayOnce() {
        // lastDay was normalised to yesterday, so the first join moves today's 60 minutes to
        // yesterday. The second join in the same tick must not roll the day again, or yesterday
        // would become 0. Today stays 0 because the leave adds almost nothing, and the total is
        // 7,200,000 / 60,000 = 120.
        run("join Bob", "leave Bob", "join Bob");
        JsonObject bob = player("Bob");
        assertEquals(60, bob.get("yesterdayMinutes").getAsInt());
        assertEquals(0, bob.get("todayMinutes").getAsInt());
        assertEquals(120, bob.get("totalMinutes").getAsInt());
    }

    @Test
    void sourceBelowPermissionLevelTwoIsRefused() throws Exception {
        List<String> out = new ArrayList<>();
        // A level-1 source fails both commands; at level 2 the command returns 1 and sends one
        // feedback line.
        assertThrows(CommandSyntaxException.class, () -> host.dispatcher.execute("servermonitor tps", new class_2168(1, out::add)));
        assertThrows(CommandSyntaxException.class, () -> host.dispatcher.execute("serverstats", new class_2168(1, out::add)));
        assertEquals(1, host.dispatcher.execute("servermonitor tps", new class_2168(2, out::add)));
        assertEquals(1, out.size());
    }

    @Test
    void badLayoutOrThemeIsAnsweredWith400() throws Exception {
        String cookie = login("server", "monitor");
        List<String> before = ServerMonitorMod.config.adminLayout;
        assertEquals(400, post("/admin/saveLayout?type=admin", cookie, "{not json").statusCode());
        assertEquals(400, post("/admin/saveLayout?type=admin", cookie, "").statusCode());
        // assertSame shows the stored list object was not replaced by the failed saves.
        assertSame(before, ServerMonitorMod.config.adminLayout);
        String theme = ServerMonitorMod.config.defaultTheme;
        assertEquals(400, post("/admin/saveTheme", cookie, "{\"theme\":\"dark\"}").statusCode());
        assertEquals(400, post("/admin/saveTheme", cookie, "[1,2]").statusCode());
        // "dark" and a non-object body are both refused, and the previous theme stays.
        assertEquals(theme, ServerMonitorMod.config.defaultTheme);
    }

    @Test
    void wrongPasswordShowsTheLoginError() throws Exception {
        HttpResponse<String> response = post("/admin/login", null, "user=server&pass=wrong");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("<div class=\"err\">Invalid credentials</div>"));
        // No cookie is set on failure, so a failed login cannot create a session.
        assertTrue(response.headers().firstValue("Set-Cookie").isEmpty());
    }

    @Test
    void adminPathsRedirectToLoginWithoutASession() {
        for (String path : List.of("/admin/dashboard", "/admin/ui", "/admin/getLayout", "/admin/getTheme")) {
            // A made-up cookie value must be treated the same as having no session.
            HttpResponse<String> response = get(path, "SM_ADMIN=forged");
            assertEquals(303, response.statusCode(), path);
            assertEquals("/admin/login", response.headers().firstValue("Location").orElse(""), path);
        }
    }

    @Test
    void unknownApiPathAnswers404() {
        assertEquals(404, get("/api/nope", null).statusCode());
        // The trailing slash also gives 404, so /api/stats matches only exactly.
        assertEquals(404, get("/api/stats/", null).statusCode());
    }

    // --- Helpers ---

    /** Runs console lines in one tick of the stand-in server and returns what the console printed. */
    static List<String> run(String... lines) {
        console.clear();
        // Asserts that the tick reported the server still running, and collects only this tick's
        // lines because the list was cleared first.
        assertTrue(host.tick(new ArrayDeque<>(List.of(lines))));
        return new ArrayList<>(console);
    }

    static String printedDuring(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes everything printed reach the buffer before it is read; finally restores
        // the real stream even if the action throws.
        System.setOut(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    static JsonObject player(String name) {
        for (JsonElement p : json(get("/api/players", null).body()).getAsJsonArray()) {
            if (p.getAsJsonObject().get("name").getAsString().equals(name)) return p.getAsJsonObject();
        }
        // Null when the name is not in the /api/players list.
        return null;
    }

    static JsonObject latestSnapshot() {
        JsonObject stats = json(get("/api/stats", null).body()).getAsJsonObject();
        // Null until the first sample exists, which lets waitFor poll for it.
        return stats.has("timestamp") ? stats : null;
    }

    static <T> T waitFor(Supplier<T> value) {
        // Polls every 100 ms for up to 10 s and returns the first non-null value; fail throws, so
        // the return is only there for the type.
        long end = System.currentTimeMillis() + 10_000;
        for (T v; System.currentTimeMillis() < end; sleep()) {
            if ((v = value.get()) != null) return v;
        }
        return fail("waited 10 s in vain");
    }

    static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static JsonElement layoutIn(String page) {
        // Takes the text between the CURRENT_LAYOUT marker and the next semicolon, which is the
        // layout's JSON array.
        int start = page.indexOf("const CURRENT_LAYOUT = ") + "const CURRENT_LAYOUT = ".length();
        return json(page.substring(start, page.indexOf(';', start)));
    }

    static JsonElement json(String text) { return JsonParser.parseString(text); }

    static String login(String user, String pass) {
        HttpResponse<String> response = post("/admin/login", null, "user=" + user + "&pass=" + pass);
        assertEquals(303, response.statusCode());
        assertEquals("/admin/ui", response.headers().firstValue("Location").orElse(""));
        return response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    static HttpRequest.Builder request(String path, String cookie) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        return cookie == null ? request : request.header("Cookie", cookie);
    }

    static HttpResponse<String> get(String path, String cookie) { return send(request(path, cookie).GET()); }

    static HttpResponse<String> post(String path, String cookie, String body) {
        return send(request(path, cookie).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    static HttpResponse<String> send(HttpRequest.Builder request) {
        try {
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
