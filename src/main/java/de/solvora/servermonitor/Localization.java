/*
 * Holds English and German UI strings in two static maps that are filled once when the class
 * loads, keyed by dotted names. Each lookup reads ServerMonitorMod.config.language at call time,
 * so a language change takes effect on the next call; a null config or an unknown code falls back
 * to English. get returns raw text, getFormatted passes that text to String.format, and
 * getJsTranslations hands out the whole active map.
 */
package de.solvora.servermonitor;

import java.util.HashMap;
import java.util.Map;

public class Localization {
    /**
     * The outer key is the language code ("en" or "de") and the inner map goes from message key to
     * text. Both inner maps carry the same key set, so switching language never turns a found key
     * into a missing one.
     */
    private static final Map<String, Map<String, String>> translations = new HashMap<>();

    static {
        // English
        Map<String, String> en = new HashMap<>();
        en.put("web.header", "Server Monitor");
        en.put("stat.tps.title", "TPS");
        // A format string: %.1f rounds to one decimal, so an average tick of 12.34 prints as
        // "Tick: 12.3ms". Entries with placeholders must be read through getFormatted with a
        // matching argument.
        en.put("stat.tps.subtitle", "Tick: %.1fms");
        en.put("stat.ram.title", "RAM");
        en.put("stat.ram.subtitle", "Max: %d MB");
        en.put("stat.cpu.title", "CPU");
        en.put("stat.cpu.subtitle", "%d Cores");
        en.put("stat.players.title", "Players");
        en.put("stat.players.subtitle", "Online");
        en.put("stat.uptime.title", "Uptime");
        en.put("stat.uptime.subtitle", "Since server start");
        en.put("stat.storage.title", "Storage");
        en.put("stat.storage.subtitle", "Max: %d GB");
        en.put("chart.tps.title", "TPS");
        en.put("chart.ram.title", "RAM (MB)");
        // Holds a bare % sign, so it is usable only through get. getFormatted would pass "%)" to
        // String.format, which rejects it as an unknown conversion.
        en.put("chart.cpu.title", "CPU (%)");
        en.put("chart.players.title", "Players");
        en.put("chart.uptime.title", "Status (1=Online)");
        en.put("chart.storage.title", "Storage (GB)");
        en.put("modal.players.title", "Online Players");
        en.put("modal.players.loading", "Loading...");
        en.put("modal.players.none", "No players online.");
        en.put("modal.players.error", "Error loading player list.");

        // Player Card & Charts
        en.put("player.card.today", "Today");
        en.put("player.card.yesterday", "Yesterday");
        en.put("player.card.total", "Total");
        en.put("player.card.afk", "(AFK)");
        en.put("player.chart.hours", "Hours");

        // Page Errors
        en.put("page.loading", "Loading data...");
        en.put("page.error", "Error loading statistics. Check server log.");

        // Time Selector Options
        en.put("time.1min", "1 Minute");
        en.put("time.5min", "5 Minutes");
        en.put("time.10min", "10 Minutes");
        en.put("time.30min", "30 Minutes");
        en.put("time.1h", "1 Hour");
        en.put("time.6h", "6 Hours");
        en.put("time.12h", "12 Hours");
        en.put("time.24h", "24 Hours");

        // Admin Login
        en.put("admin.login.title", "Admin Login");
        en.put("admin.login.user", "User");
        en.put("admin.login.pass", "Password");
        en.put("admin.login.button", "Login");
        en.put("admin.login.error", "Invalid credentials");

        // Editor
        en.put("admin.editor.title", "Dashboard Editor");
        en.put("admin.editor.link.public", "Public Page");
        en.put("admin.editor.link.admin", "Admin Dashboard");
        en.put("admin.editor.view.public", "Edit: Public View");
        en.put("admin.editor.view.admin", "Edit: Admin View");
        en.put("admin.editor.menu.public", "Public View");
        en.put("admin.editor.menu.admin", "Admin View");
        en.put("admin.editor.save", "Save Layout");
        en.put("admin.editor.available", "Available");
        en.put("admin.editor.preview", "Grid Preview");
        en.put("admin.editor.preview.desc", "Drag & Drop. 'Empty' for spacing.");

        // Editor Items (Dynamic Labels)
        en.put("admin.editor.item.empty", "Empty");
        en.put("admin.editor.item.card", "Card");
        en.put("admin.editor.item.chart", "Chart");
        en.put("admin.editor.item.placeholder", "Placeholder");

        // Editor Alerts
        en.put("admin.editor.alert.saved", "Layout saved!");
        en.put("admin.editor.alert.error", "Error saving layout.");

        // Command Feedback Messages
        en.put("command.feedback", "Server statistics are available in the web interface at http://localhost:%d");
        // The argument order is fixed: tps and CPU load as floating types, then used and max RAM
        // as integral types for %d, then uptime as a ready-made string, then online and max
        // players as integral types. %% prints a literal percent sign. A double given for a %d
        // throws IllegalFormatConversionException.
        en.put("command.overview", "Server Overview:\nTPS: %.2f\nCPU: %.1f%%\nRAM: %d/%d MB\nUptime: %s\nPlayers: %d/%d");
        en.put("command.tps", "Current TPS: %.2f");
        en.put("command.cpu", "Current CPU: %.1f%%");
        en.put("command.ram", "Current RAM: %d/%d MB");
        en.put("command.uptime", "Server Uptime: %s");
        en.put("command.players", "Players Online: %d/%d");

        // The "en" entry must exist, because every lookup falls back to it.
        translations.put("en", en);

        // German
        Map<String, String> de = new HashMap<>();
        de.put("web.header", "Server Monitor");
        de.put("stat.tps.title", "TPS");
        de.put("stat.tps.subtitle", "Tick: %.1fms");
        de.put("stat.ram.title", "RAM");
        de.put("stat.ram.subtitle", "Max: %d MB");
        de.put("stat.cpu.title", "CPU");
        de.put("stat.cpu.subtitle", "%d Kerne");
        de.put("stat.players.title", "Spieler");
        de.put("stat.players.subtitle", "Online");
        de.put("stat.uptime.title", "Uptime");
        de.put("stat.uptime.subtitle", "Seit Serverstart");
        de.put("stat.storage.title", "Speicher");
        de.put("stat.storage.subtitle", "Max: %d GB");
        de.put("chart.tps.title", "TPS");
        de.put("chart.ram.title", "RAM (MB)");
        de.put("chart.cpu.title", "CPU (%)");
        de.put("chart.players.title", "Spieler");
        de.put("chart.uptime.title", "Status (1=Online)");
        de.put("chart.storage.title", "Speicher (GB)");
        de.put("modal.players.title", "Online Spieler");
        de.put("modal.players.loading", "Lade...");
        de.put("modal.players.none", "Keine Spieler online.");
        de.put("modal.players.error", "Fehler beim Laden der Spielerliste.");

        // Player Card & Charts
        de.put("player.card.today", "Heute");
        de.put("player.card.yesterday", "Gestern");
        de.put("player.card.total", "Gesamt");
        de.put("player.card.afk", "(AFK)");
        de.put("player.chart.hours", "Stunden");

        // Page Errors
        de.put("page.loading", "Lade Daten...");
        de.put("page.error", "Fehler beim Laden der Statistiken. Server-Log prüfen.");

        // Time Selector Options
        de.put("time.1min", "1 Minute");
        de.put("time.5min", "5 Minuten");
        de.put("time.10min", "10 Minuten");
        de.put("time.30min", "30 Minuten");
        de.put("time.1h", "1 Stunde");
        de.put("time.6h", "6 Stunden");
        de.put("time.12h", "12 Stunden");
        de.put("time.24h", "24 Stunden");

        // Admin Login
        de.put("admin.login.title", "Admin Login");
        de.put("admin.login.user", "Benutzer");
        de.put("admin.login.pass", "Passwort");
        de.put("admin.login.button", "Anmelden");
        de.put("admin.login.error", "Ungültige Zugangsdaten");

        // Editor
        de.put("admin.editor.title", "Dashboard Editor");
        de.put("admin.editor.link.public", "Öffentliche Seite");
        de.put("admin.editor.link.admin", "Admin Dashboard");
        de.put("admin.editor.view.public", "Bearbeite: Öffentliche Ansicht");
        de.put("admin.editor.view.admin", "Bearbeite: Admin Ansicht");
        de.put("admin.editor.menu.public", "Öffentliche Ansicht");
        de.put("admin.editor.menu.admin", "Admin Ansicht");
        de.put("admin.editor.save", "Layout Speichern");
        de.put("admin.editor.available", "Verfügbar");
        de.put("admin.editor.preview", "Raster Vorschau");
        de.put("admin.editor.preview.desc", "Drag & Drop. 'Leer' für Abstand.");

        // Editor Items (Dynamic Labels)
        de.put("admin.editor.item.empty", "Leer");
        de.put("admin.editor.item.card", "Karte");
        de.put("admin.editor.item.chart", "Graph");
        de.put("admin.editor.item.placeholder", "Platzhalter");

        // Editor Alerts
        de.put("admin.editor.alert.saved", "Layout gespeichert!");
        de.put("admin.editor.alert.error", "Fehler beim Speichern.");

        // Command Feedback Messages
        de.put("command.feedback", "Die Server-Statistiken sind im Webinterface unter http://localhost:%d verfügbar.");
        de.put("command.overview", "Server Übersicht:\nTPS: %.2f\nCPU: %.1f%%\nRAM: %d/%d MB\nUptime: %s\nSpieler: %d/%d");
        de.put("command.tps", "Aktuelle TPS: %.2f");
        de.put("command.cpu", "Aktuelle CPU: %.1f%%");
        de.put("command.ram", "Aktueller RAM: %d/%d MB");
        de.put("command.uptime", "Server Uptime: %s");
        de.put("command.players", "Spieler Online: %d/%d");

        // After this line the static block is done and the shown code adds no more entries, so the
        // key sets stay as listed.
        translations.put("de", de);
    }

    public static String get(String key) {
        // The language is resolved on each call. A null config, or a code with no map such as
        // "fr", selects English.
        String lang = ServerMonitorMod.config != null && translations.containsKey(ServerMonitorMod.config.language)
                ? ServerMonitorMod.config.language : "en";
        // A key missing from the chosen map comes back unchanged, so get("foo.bar") returns
        // "foo.bar". A misspelled key therefore shows up as the raw key, not as null and not as
        // the English text.
        return translations.get(lang).getOrDefault(key, key);
    }

    public static String getFormatted(String key, Object... args) {
        return String.format(get(key), args);
    }

    /**
     * Uses the same language rule as get, so the map it hands out matches what get and
     * getFormatted return at that moment.
     */
    public static Map<String, String> getJsTranslations() {
        String lang = ServerMonitorMod.config != null && translations.containsKey(ServerMonitorMod.config.language)
                ? ServerMonitorMod.config.language : "en";
        // Returns the live map of the active language, not a copy. Changes a caller makes to it
        // alter what get returns for that language from then on.
        return translations.get(lang);
    }
}
