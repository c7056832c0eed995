/*
 * A mutable per-player record: three playtime counters, a list of spans, and AFK state. Its
 * last-movement time is set to the creation moment, so a new record starts out as just moved.
 */
package de.solvora.servermonitor;

import java.util.ArrayList;
import java.util.List;

public class PlayerData {
    public long totalPlaytimeMs = 0;
    public long todayPlaytimeMs = 0;
    public long yesterdayPlaytimeMs = 0;
    // Online-Sitzungen des Spielers
    public List<OnlinePeriod> periods = new ArrayList<>();

    public long lastMovementTime = System.currentTimeMillis();
    public boolean isAfk = false;
}
