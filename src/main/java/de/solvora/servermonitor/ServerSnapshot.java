package de.solvora.servermonitor;

/**
 * One sample of server metrics taken at timestamp.
 */
public class ServerSnapshot {
    public long timestamp;
    public double tps;
    public double avgTickTime;
    public long ramUsed;
    public long ramMax;
    public double cpuLoad;
    public int cpuCores;
    public int players;
    public int maxPlayers;
    public long uptimeSeconds;
    public long diskUsed;
    public long diskTotal;

    /**
     * Parameters follow field order. tps and avgTickTime are both doubles, and ramUsed, ramMax,
     * diskUsed and diskTotal are all longs, so swapped arguments still compile without error.
     */
    public ServerSnapshot(long timestamp, double tps, double avgTickTime, long ramUsed, long ramMax, double cpuLoad, int cpuCores, int players, int maxPlayers, long uptimeSeconds, long diskUsed, long diskTotal) {
        this.timestamp = timestamp;
        this.tps = tps;
        this.avgTickTime = avgTickTime;
        this.ramUsed = ramUsed;
        this.ramMax = ramMax;
        this.cpuLoad = cpuLoad;
        this.cpuCores = cpuCores;
        this.players = players;
        this.maxPlayers = maxPlayers;
        this.uptimeSeconds = uptimeSeconds;
        this.diskUsed = diskUsed;
        this.diskTotal = diskTotal;
    }
}
