package de.solvora.servermonitor;

import java.util.Arrays;
import java.util.List;

/**
 * Plain public fields holding defaults. Localization reads the language from whichever instance
 * ServerMonitorMod.config holds.
 */
public class Config {
    // --- Allgemeine Einstellungen ---
    public int webPort = 8080;
    public boolean enableWebServer = true;
    public String webTitle = "Server Monitor";
    /**
     * Any other value, including a different case, makes Localization fall back to "en".
     */
    public String language = "en"; // "en" or "de"
    public int updateIntervalSeconds = 5;

    // --- AFK Einstellung ---
    public int afkTimeoutMinutes = 5;

    // --- Logging Intelligenz ---
    public String lastDay = "";
    public int maxDiskSizeGB = 0;

    // --- Admin & Sicherheit ---
    public String adminUser = "server";
    public String adminPassword = "monitor";

    // --- Layouts ---
    // Öffentliche Seite zeigt standardmäßig auch Charts
    public List<String> publicLayout = Arrays.asList(
            "tps", "players", "uptime",
            "tpsChart", "playersChart"
    );

    public List<String> adminLayout = Arrays.asList(
            "tps", "ram", "cpu", "storage", "players", "uptime",
            "tpsChart", "ramChart", "cpuChart", "playersChart", "storageChart", "uptimeChart"
    );

    public List<String> dashboardLayout = null;

    // --- Standard-Thema ---
    // Thema für das Dashboard, Standard: "modern"
    public String defaultTheme = "modern";
}
