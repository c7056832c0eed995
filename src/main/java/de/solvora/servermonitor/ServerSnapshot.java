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
     * Parameters follow field order. tps and att are both doubles, and ru, rm, du and dt are all
     * longs, so swapped arguments still compile without error.
     */
    public ServerSnapshot(long t, double tps, double att, long ru, long rm, double cl, int cc, int p, int mp, long u, long du, long dt) {
        this.timestamp = t;
        this.tps = tps;
        this.avgTickTime = att;
        this.ramUsed = ru;
        this.ramMax = rm;
        this.cpuLoad = cl;
        this.cpuCores = cc;
        this.players = p;
        this.maxPlayers = mp;
        this.uptimeSeconds = u;
        this.diskUsed = du;
        this.diskTotal = dt;
    }
}
