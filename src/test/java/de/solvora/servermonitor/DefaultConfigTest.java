/*
 * Checks the config the mod writes on a first start. It deletes
 * config/servermonitor/servermonitor.json under the working folder, which is where the stubbed
 * FabricLoader's config folder points, and calls onInitialize directly. It then parses the file
 * the mod wrote and compares the port, interval, language and theme with fixed defaults, along
 * with the five-entry public layout and the size of the twelve-entry admin layout.
 */
package de.solvora.servermonitor;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/** A first start, with no config yet, in a JVM of its own (see the pom's surefire settings). */
class DefaultConfigTest {
    @Test
    void firstStartWritesTheDefaultConfig() throws Exception {
        Path config = Paths.get("config", "servermonitor", "servermonitor.json");
        Files.deleteIfExists(config);
        new ServerMonitorMod().onInitialize();
        JsonObject written = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        assertEquals(8080, written.get("webPort").getAsInt());
        assertEquals(5, written.get("updateIntervalSeconds").getAsInt());
        assertEquals("en", written.get("language").getAsString());
        assertEquals("[\"tps\",\"players\",\"uptime\",\"tpsChart\",\"playersChart\"]", written.get("publicLayout").toString());
        assertEquals(12, written.getAsJsonArray("adminLayout").size());
        assertEquals("modern", written.get("defaultTheme").getAsString());
    }
}
